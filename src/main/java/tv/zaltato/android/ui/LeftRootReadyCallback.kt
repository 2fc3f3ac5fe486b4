/*
 * When run, posts the callback to the MainLayout's queue so it executes later.
 */
package tv.zaltato.android.ui

class LeftRootReadyCallback(
  view: android.view.View,
  private val layout: MainLayout,
  private val callback: () -> Unit
) : Runnable {

  override fun run() {
    layout.post(LeftCallbackRunnable(callback))
  }
}
