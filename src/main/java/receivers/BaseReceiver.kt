package receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Base of the Hilt generation's receivers: Hilt's generated receiver injects the fields in onReceive before the subclass runs. */
abstract class BaseReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) = Unit
}
