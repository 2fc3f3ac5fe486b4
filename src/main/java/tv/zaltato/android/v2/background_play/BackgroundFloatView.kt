/*
 * A floating overlay view that sizes itself from the display and adds itself to the window manager
 * when it is constructed. Attaching registers it with Player as its frame, and detaching
 * unregisters it. Touches go through a gesture detector: a drag moves the overlay by updating its
 * layout params, and a single tap opens the Main activity.
 */
package tv.zaltato.android.v2.background_play

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.core.view.GestureDetectorCompat

import tv.zaltato.android.activity.Main
import tv.zaltato.android.player.Player

class BackgroundFloatView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var windowManager: WindowManager? = null
    private val mDetector: GestureDetectorCompat
    private val params: WindowManager.LayoutParams

    /**
     * The view adds itself to the window manager in its constructor, so creating one is enough to
     * show it; removing it is left to whoever created it.
     */
    init {
        mDetector = GestureDetectorCompat(context, MyGestureListener())
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(metrics)
        // Half of the shorter screen side, with a 16:9 height
        val frameWidth = if (metrics.widthPixels < metrics.heightPixels)
            metrics.widthPixels / 2
        else
            metrics.heightPixels / 2
        // Example: on a 1080x1920 screen, frameWidth = 540 and frameHeight = 540 / 16 * 9 = 303.75, truncated to 303.
        val frameHeight = (frameWidth / 16f * 9f).toInt()
        // FLAG_NOT_FOCUSABLE lets the overlay take touches without taking key focus; the overlay
        // window type is TYPE_APPLICATION_OVERLAY from Android O onward and TYPE_PHONE before
        // that.
        params = WindowManager.LayoutParams(
                frameWidth,
                frameHeight,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else
                    WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        )
        wm.addView(this, params)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Player.getInstance().setFrame(this)
        // windowManager is set only while the view is attached, so the updateViewLayout call in
        // onScroll does nothing through ?. while it is detached.
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Player.getInstance().removeFrame(this)
        windowManager = null
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return when {
            // If the detector does not claim an ACTION_UP, it is still consumed here and not
            // passed to FrameLayout's own handling.
            mDetector.onTouchEvent(event) -> true
            event.action == MotionEvent.ACTION_UP -> true
            else -> super.onTouchEvent(event)
        }
    }

    /**
     * Stores the overlay position and finger position at touch-down, and places the overlay in
     * onScroll relative to that start rather than adding up per-event deltas.
     */
    inner class MyGestureListener : GestureDetector.SimpleOnGestureListener() {
        var fromX: Int = 0
        var fromY: Int = 0
        var mDownX: Float = 0f
        var mDownY: Float = 0f

        /**
         * Returning true here is needed for the detector to deliver the scroll and tap callbacks
         * that follow.
         */
        override fun onDown(e: MotionEvent): Boolean {
            fromX = params.x
            fromY = params.y
            mDownX = e.rawX
            mDownY = e.rawY
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // Raw coordinates are used because the view itself moves. Example: params.x = 100 and
            // a down at rawX 500, then rawX 560, gives 100 - (500 - 560) = 160, a 60 px shift to
            // the right.
            params.x = fromX - (mDownX - e2.rawX).toInt()
            params.y = fromY - (mDownY - e2.rawY).toInt()
            windowManager?.updateViewLayout(this@BackgroundFloatView, params)

            return true
        }

        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            // The tap opens Main through a PendingIntent with request code 0 and no flags, sent at
            // once.
            val intent = PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, Main::class.java),
                    0
            )
            intent.send()
            return true
        }
    }
}
