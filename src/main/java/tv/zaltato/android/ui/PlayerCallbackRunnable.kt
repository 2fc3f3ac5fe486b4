/*
 * Wraps a callback lambda as a Runnable that invokes it when run.
 */
package tv.zaltato.android.ui

class PlayerCallbackRunnable(private val callback: () -> Unit) : Runnable {
  override fun run() {
    callback.invoke()
  }
}
