/*
 * A callback that logs the result flag, then runs close.
 */
package tv.zaltato.android.ui.right.bill

import android.util.Log

private val WebResponseLogger: (Boolean, () -> Unit) -> Unit = { response, close ->
    Log.e("WEB", "RES $response")
    close.invoke()
}
