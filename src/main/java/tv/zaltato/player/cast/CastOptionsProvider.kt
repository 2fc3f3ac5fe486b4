/*
 * Gives the Cast framework options that name the receiver application ID, and adds no extra
 * session providers because it returns null for them.
 */
package tv.zaltato.player.cast

import android.content.Context

import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

class CastOptionsProvider : OptionsProvider {

    override fun getCastOptions(context: Context): CastOptions {
        val builder = CastOptions.Builder()
        builder.setReceiverApplicationId("CAST_RECEIVER_APP_ID")
        return builder.build()
    }

    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? {
        return null
    }
}
