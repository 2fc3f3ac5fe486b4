package tv.zaltato.android.internal.account

import android.app.Service
import android.content.Intent
import android.os.IBinder

import me.zaltato.android.account.ZaltatoMeAuthenticator as AccountAuthenticator

/**
 * Service to handle Account authentication. It instantiates the authenticator
 * and returns its IBinder.
 */
class AuthService : Service() {
    lateinit var authService: AccountAuthenticator

    override fun onCreate() {
        super.onCreate()
        authService = AccountAuthenticator(applicationContext)
    }

    override fun onBind(intent: Intent?): IBinder {
        // Android calls onCreate before onBind, so authService is always assigned here and never
        // throws UninitializedPropertyAccessException.
        return authService.iBinder
    }
}
