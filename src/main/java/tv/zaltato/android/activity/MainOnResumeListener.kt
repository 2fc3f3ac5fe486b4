/*
 * Whichever dialog button is clicked, only sends the "splash", "promo", "negative" event through
 * AppSingleton.
 */
package tv.zaltato.android.activity

import android.content.DialogInterface

import tv.zaltato.android.AppSingleton

internal object MainOnResumeListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        AppSingleton.sendEvent("splash", "promo", "negative")
    }
}
