/*
 * Shows a full-screen countdown made of a power icon and the remaining minutes and seconds, then
 * finishes the hosting activity once it runs out. On attach it may play a timer sound and drop the
 * player volume to 0.6, then starts a Timer that ticks once a second on its own thread. Each tick
 * decrements timerTime, lowers the volume by 0.01 while the sound plays, and requests a redraw. A
 * key release or touch release dismisses it early, resetting the auto-off state and restoring full
 * player volume. Detaching cancels the timer and releases the sound.
 */
package tv.zaltato.android.v2.ui.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.annotation.AttrRes
import java.util.Timer
import java.util.TimerTask
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.data.Data
import tv.zaltato.android.player.Player
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.utils.V2Helper
import tv.zaltato.android.view.FullScreenPopUpView

class OffTimerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, @AttrRes defStyleAttr: Int = 0) : FullScreenPopUpView(context, attrs, defStyleAttr) {

    interface Listener {
    }

    var listener: Listener? = null

    override fun onOpenFraction(animatedFraction: Float) {

    }

    /**
     * Pixels per density-independent pixel, used for the 16 dp gap between icon and text.
     */
    val m1dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val drawable = V2Helper.getDrawable(context, R.drawable.power)!!
    val rect = Rect()

    private var touchedX: Float = 0f
    private var touchedY: Float = 0f

    /**
     * Runs on the Timer thread, so it redraws with postInvalidate. From 60, sixty ticks take
     * timerTime to 59 through 0 and the volume from 0.6 to about 0; the next tick makes it -1 and
     * finishes the activity about 61 seconds after attach.
     */
    inner class MyTimerTask : TimerTask() {
        override fun run() {
            timerTime--
            if (timerTime >= 0) {
                // fade the player volume out while the countdown runs
                if (mMP != null) {
                    volume -= 0.01f
                    Player.getInstance().setVolume(volume)
                }
                postInvalidate()
            } else {
                if (context is Activity) {
                    (context as Activity).finish()
                }
            }
        }
    }

    private val timer: Timer = Timer()

    private var volume: Float = 0f

    init {
        paint.color = Color.WHITE
        // About 70% opacity, 178 of 255.
        paint.alpha = 0xb2
        paint.typeface = Typefaces.getTypefase(true, 3)
    }

    /**
     * Centres the icon, the 16 dp gap and the text vertically as one block; the icon is a square a
     * quarter of the shorter side. Example on 1280x720: size 180, text size 45, and 125 seconds
     * prints as 2:05 because single-digit seconds get a leading zero.
     */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val size = Math.min(height, width) / 4
        paint.textSize = (size / 4).toFloat()
        val time = timerTime
        val min = time / 60
        val sec = time - min * 60
        val timerString = min.toString() + ":" + if (sec < 10) "0$sec" else sec.toString()
        paint.getTextBounds(timerString, 0, timerString.length, rect)
        val top = (height - (size + rect.height() + 16 * m1dp)) / 2
        val left = (width - size) / 2
        val right = (width + size) / 2
        val bottom = top + size
        drawable.setBounds(left, top.toInt(), right, bottom.toInt())
        drawable.draw(canvas)
        val x = (width - paint.measureText(timerString)) / 2
        val y = bottom + 16 * m1dp + rect.height()
        canvas.drawText(timerString, x, y, paint)
    }

    /**
     * Volatile because the timer thread writes it while draw reads it on the UI thread.
     */
    @Volatile
    var timerTime = 60

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Log.e(javaClass.simpleName, "OFF " + AppSingleton.getPreference().getString("setting.system.sounds", null))
        // A missing preference counts as true, so the sound plays unless something other than true
        // is stored.
        if (AppSingleton.getPreference().getString("setting.system.sounds", "true") == "true") {
            volume = 0.6f
            Player.getInstance().setVolume(volume)
            mMP = MediaPlayer.create(context, R.raw.timer)
            mMP?.start()
        }
        // First tick after one second, then one every second.
        timer.schedule(MyTimerTask(), 1000, 1000)

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        timer.cancel()
        timer.purge()

        // Full volume is restored here only when the sound path lowered it; close restores it in
        // every case.
        if (mMP != null) {
            Player.getInstance().setVolume(1f)
            mMP!!.release()
            mMP = null
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        invalidate()
    }


    private var modeSetPin = false


    private var mMP: MediaPlayer? = null

    /**
     * Whatever the arguments, this resets the auto-off state and sets full volume before onClose.
     */
    fun close(res: Boolean = false, str: String = "") {
        Data.getInstance().resetAutoOff()
        Player.getInstance().setVolume(1f)
        onClose()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        close()
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                touchedX = ev.x
                touchedY = ev.y
            }

            MotionEvent.ACTION_UP -> {
                close()
            }

        }

        return true
    }
}
