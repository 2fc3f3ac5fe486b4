/*
 * A black overlay for the player that fades in or out, running on the main thread through
 * mainHandler when changed from another thread. A spinner appears only if the overlay stays
 * visible for 2 seconds while not blocked, and block toggles a centered lock image.
 */
package tv.zaltato.android.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import tv.zaltato.android.R

class PlayerStub @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

  private val mProgress: ProgressBar

  init {
    setBackgroundColor(0xFF000000.toInt())
    mProgress = ProgressBar(context)
    mProgress.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
      .apply { gravity = Gravity.CENTER }
    mProgress.visibility = View.GONE
    addView(mProgress)
  }

  /**
   * The value is inverted before it reaches changeMode, so true fades the overlay out and false
   * fades it in; assigning the current value does nothing.
   */
  var show = false
    set(value) {
      if (field != value) {
        field = value
        if (Looper.getMainLooper() == Looper.myLooper()) {
          changeMode(value.not())
        } else {
          mainHandler.post { changeMode(value.not()) }
        }
      }
    }
  /**
   * The equality check keeps at most one lock image, and removal finds it by the tag set below.
   */
  var block = false
    set(value) {
      if (field != value) {
        field = value
        if (value) {
          val image = ImageView(context).apply {
            layoutParams =
              LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                .apply { gravity = Gravity.CENTER }
            setImageResource(R.drawable.ic_baseline_lock_96px)
            tag = "BLOCK_IMG"
          }
          addView(image)
        } else {
          findViewWithTag<View>("BLOCK_IMG")?.also {
            removeView(it)
          }
        }
      }
    }
  val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Reads block when it runs, so blocking during the 2-second delay keeps the spinner hidden.
   */
  private val showProgress = Runnable { if (!block) mProgress.visibility = View.VISIBLE }


  private fun changeMode(show: Boolean) {
    // Убираем отложенный показ индикатора загрузки
    mainHandler.removeCallbacks(showProgress)
    // останавливаем текущую анимацию
    animate().cancel()

    // Cancelling first also drops a pending fade-out end action, which would otherwise hide the
    // overlay right after a fade-in.
    if (show) {
      visibility = View.VISIBLE
      animate().alpha(1f).setDuration(150).start()
      mainHandler.postDelayed(showProgress, 2_000)
    } else {
      animate().alpha(0f).withEndAction(Runnable {
        visibility = View.INVISIBLE
        mProgress.visibility = View.GONE
      }).setDuration(75).start()
    }
  }
}
