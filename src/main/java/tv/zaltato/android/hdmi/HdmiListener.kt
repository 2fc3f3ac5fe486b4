/*
 * Starts or stops the player when HDMI plug broadcasts arrive.
 */
package tv.zaltato.android.hdmi

import android.content.Context
import android.content.Intent
import javax.inject.Inject
import receivers.BaseReceiver
import player.PlayerControl

class HdmiListener : BaseReceiver() {
    @Inject
    lateinit var playerControl: PlayerControl

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)

        // The else pairs with the inner if, so stop runs only for HDMI_PLUGGED with a false or
        // missing state extra; other actions do nothing.
        if (intent?.action == "android.intent.action.HDMI_PLUGGED")
            if (intent?.getBooleanExtra("state", false)==true) {
                playerControl.play(false)
            }
        else
            playerControl.stop(false)
    }
}
