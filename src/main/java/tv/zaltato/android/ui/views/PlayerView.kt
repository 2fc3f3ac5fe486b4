/*
 * Hosts a video SurfaceView under a PlayerOverlay drawn as the frame's foreground, and keeps the
 * surface's size and position in step with the chosen aspect ratio and zoom. The surface lifecycle
 * flows from the SurfaceHolder callbacks into the private surface property, whose setter reports
 * released and ready surfaces to the SurfaceListener. Boolean flags such as mute, pause and locked
 * copy their value into the overlay and redraw it, while progress and hide wait one second before
 * showing. updateLayout sizes the surface, then applyZoom scales and places it; size changes of
 * the frame or of the surface run them again.
 */
package tv.zaltato.android.ui.views

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.util.AttributeSet
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.zaltato.android.R
import appcore.AspectRatio as ViewAspectRatio
import playerui.PlayerOverlay
import player.ChildLock
import kotlin.math.roundToInt

class PlayerView : FrameLayout, SurfaceHolder.Callback {

    /**
     * Value equality lets the aspectRatio setter skip relayout when an equal ratio is assigned
     * again.
     */
    class AspectRatio(val type: ViewAspectRatio = ViewAspectRatio.DEFAULT,
                      val width: Int = 0,
                      val height: Int = 0) {

        override fun equals(other: Any?): Boolean {
            if (this === other)
                return true
            if (other !is AspectRatio)
                return false
            return type == other.type
                && width == other.width
                && height == other.height
        }

        override fun hashCode(): Int {
            return (((0 + type.hashCode()) * 31
                    +         width) * 31
                    +           height)
        }

        override fun toString(): String {
            return "AR(type=${type}, width=${width}, height=${height})"
        }
    }

    interface SurfaceListener {

        fun onSurfaceReady(surface: Surface)

        fun onSurfaceReleased(surface: Surface)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Goes through the surface setter, so the listener hears onSurfaceReady here.
        surface = holder.surface
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surface = null
    }

    override fun surfaceChanged(holder: SurfaceHolder,
                                f      : Int,
                                w      : Int, h: Int) {

        // Do nothing
    }

    private val handler = Handler()
    val overlay = PlayerOverlay(context)
    val surfaceView = SurfaceView(context)
    var surfaceListener : SurfaceListener? = null
        /**
         * Assigning a listener while a surface already exists reports that surface at once, so a
         * listener set late still gets it.
         */
        set (value) {
            field   = value
            surface?.let {
                surf -> value?.onSurfaceReady(surf)
            }
        }

    var scale         = 0f
    private var surface       : Surface? = null
        set (value) {
            // Reports the old surface as released before replacing it, so the listener never holds
            // two at once.
            if (field != null) {
                surfaceListener?.onSurfaceReleased(field!!)
            }
            field = value
            surface?.let {
                surfaceListener?.onSurfaceReady(it)
            }
        }
    var videoWidth         = 0
    var aspectRatio = AspectRatio()
            set (value) {
                if (field != value) {
                    field = value
                    updateLayout()
                } }

    var cast : Boolean = false
        set (value) {
            if (field != value) {
                field = value
                overlay.cast = value
                overlay.invalidateSelf()
            }
        }

    var blockMobile : Boolean = true
        set (value) {
            if (field != value) {
                field = value
                overlay.blockMobile = value
                overlay.invalidateSelf() }
        }

    var mute : Boolean = false
        set (value) {
            if (field != value) {
                field = value
                overlay.mute = value
                overlay.invalidateSelf() }
        }

    var pause : Boolean = true
        set (value) {
            if (field != value) {
                field = value
                overlay.pause = value
                overlay.invalidateSelf() }
    }

    var blocked : Boolean = true
        set (value) {
            if (field != value) {
                field = value
                overlay.blocked = value
                overlay.invalidateSelf() }
        }

    var progress : Boolean = false
        set (value) {
            if (field != value) {
                // Drops any pending delayed show, so setting true then false within one second
                // never shows the progress indicator.
                handler.removeCallbacksAndMessages(null)
                field = value
                // Only showing is delayed; clearing takes effect at once.
                if (value) { handler.postDelayed({
                        overlay.progress = true
                        overlay.invalidateSelf() }, 1000L) }
                else {
                    overlay.progress = false
                    overlay.invalidateSelf() } }
        }

    var locked   : Boolean = true
        set (value) {
            if (field != value) {
                field = value
                overlay.locked = value
                overlay.invalidateSelf()
            }
        }
    var dialog : AlertDialog? = null

    var hide : Boolean = true
        set (value) {
            if (field != value) {
                // Cancels a pending delayed hide, so false after true within one second keeps the
                // overlay visible.
                scope.coroutineContext.cancelChildren()
                field = value
                if (value) {
                    scope.launch {
                        delay (1000L)
                        overlay.hidden = true
                        overlay.invalidateSelf()
                    }
                } else {
                    overlay.hidden = false
                    overlay.invalidateSelf()
                }
            }
        }

    val scope  = MainScope()

    constructor (context : Context) : super(context) {
        // Reacts only to size changes; applyZoom moves and scales the surface without changing its
        // size, so it does not retrigger this.
        surfaceView.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                applyZoom (videoWidth, scale)
            }
        }
        surfaceView.holder.addCallback (this)
        setBackgroundColor(0xff000000.toInt ())
        addView (surfaceView)
        setForeground (overlay)
    }

    constructor (context : Context, attrs : AttributeSet?) : super(context, attrs) {
        surfaceView.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                applyZoom (videoWidth, scale)
            }
        }
        surfaceView.holder.addCallback (this)
        setBackgroundColor(0xff000000.toInt ())
        addView (surfaceView)
        setForeground (overlay)
    }

    fun showSeek (direction : Int, duration : Int) {
         // With duration below minus one million, existing seek indicators are hidden and nothing
         // is added; hideSeek is retried once if it returns false.
         synchronized (overlay) {
            if (duration < -(1000 * 1000)) {
                if (!overlay.hideSeek ()) overlay.hideSeek ()
                return
            }

            // A running seek in the same direction absorbs this one through merge; seeks the other
            // way are hidden so only one direction shows.
            for (action in overlay.actions) {
                if (action is PlayerOverlay.Seek) {
                    if (action.forward == direction > 0) {
                        if (action.merge (duration, direction)) return
                    } else {
                        action.hide ()
                    }
                }
            }

            // mutate gives this drawable its own state, so setting its bounds does not affect
            // other uses of the same icon.
            val drawable = ContextCompat.getDrawable (overlay.context, if (direction < 0)
                            R.drawable.ic_baseline_replay_5 else
                            R.drawable.ic_baseline_forward_5)!!.mutate()
            val iconSize = overlay.iconSize
            val iconRect = Rect  (0, 0, iconSize, iconSize)
            val bottom = overlay.bounds.bottom.toFloat()
            // Vertical position is topMargin in 32nds of the overlay height, raised by half the
            // seek offset and half the icon so the icon centres there.
            val iconPosY = (overlay.topMargin / 32f * bottom).toInt() - overlay.seekOffset / 2 - overlay.iconSize / 2
            // Backward seeks sit one icon plus gap left of centre and forward seeks the same
            // distance right.
            val iconPosX = overlay.bounds.centerX  () - iconSize / 2  - (iconSize + overlay.gap) * (if (direction < 0) 1 else -1)

            iconRect.offset (iconPosX, iconPosY)
            drawable.bounds = iconRect
            overlay.actions.add (overlay.Seek(drawable, direction, direction > 0))
        }
    }

    fun applyZoom (width : Int, scale : Float) {
        // Scales below 0.4 are multiplied by 2.5, others become 1; for example 0.2 gives 0.5.
        val adjusted          = (if (scale < .4f)
                                scale * 2.5f
                            else              1f)
        // A zero width keeps the stored videoWidth, but h below uses the passed width, so such a
        // call falls to the unscaled branch.
        if (width > 0) { videoWidth   =         width          }
        this.scale   =                  adjusted
        // Height of a 16:9 picture of that width; 1280 gives 720.
        val h      =      (width.toFloat  (        ) / 16 * 9).roundToInt(           )
       // Pivot at the top-left corner means scaling shrinks towards that corner, and x and y below
       // move it back.
       surfaceView.pivotX         = .0f          ; surfaceView.pivotY = .0f
        val hP: Int
        if (h > 0
                &&  width   >  0
                &&  surfaceView.width > 0) {
            val viewWidth = surfaceView.width
            val viewWidthF = viewWidth.toFloat()
            val cut = viewWidth - width
            // With surface width 1920, video width 1280 and adjusted 0.5, cut is 640 and zoom is
            // (1920 - 320) / 1920, about 0.83.
            val zoom = (viewWidthF - cut * adjusted) / viewWidthF
            hP = ((viewWidth - cut) / viewWidthF * surfaceView.height).roundToInt()
            surfaceView.scaleX         = zoom          ; surfaceView.scaleY = zoom
        } else {
            surfaceView.scaleX         = 1.0f          ; surfaceView.scaleY = 1.0f
            hP = h
        }

        with(surfaceView) {
            // Centres horizontally in the frame by an amount that is zero when adjusted is 1.
            this.x = (this@PlayerView.width -   this.width) /   2f  * (1 - adjusted)
            this.y = (h              - hP  )  / 2  *                 adjusted +
                     (this@PlayerView.height -
                                     this.height) / 2f  * (1 - adjusted)

        }
    }

    fun updateLayout() {
        // Starts from the frame's inner size, which each branch below narrows on one axis.
        var screenWidth  =                width  -                paddingLeft  -  paddingRight
        var screenHeight =                height  -               paddingTop  -  paddingBottom
        // With no ratio height, the view's own ratio is used, so fit and fill keep the full inner
        // size.
        val viewRatio = screenWidth.toFloat() / screenHeight.toFloat()
        val ratio = aspectRatio.height.let {
            if (it > 0) aspectRatio.width.toFloat() / it else viewRatio
        }
        // For a 1000x500 inner area and ratio 16/9, fit gives width 888 and fill gives height 562.
        when (aspectRatio.type.ordinal) {
            // Fit inside the view
            0 -> if (ratio < viewRatio) { screenWidth = (screenHeight * ratio).toInt() }
                 else { screenHeight = (screenWidth / ratio).toInt() }
            // Fill the view, cropping the overflow
            1 -> if (ratio > viewRatio) { screenWidth = (screenHeight * ratio).toInt() }
                 else { screenHeight = (screenWidth / ratio).toInt() }
            // Stretch to the whole view
            2 -> { }
            else -> throw NoWhenBranchMatchedException()
        }

        val ly = surfaceView.layoutParams
        // When the size changes, applyZoom is posted so it runs after the new layout gives the
        // surface its new width.
        if (ly != null && (ly.width != screenWidth || ly.height != screenHeight)) {
            surfaceView.layoutParams = FrameLayout
                        .LayoutParams(screenWidth, screenHeight)
                 post        { applyZoom(videoWidth, scale) }
        } else { applyZoom(videoWidth, scale) } }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registers this view with ChildLock while attached.
        ChildLock.playerView = this
    }

    override fun onDetachedFromWindow() {
        // Cancelling the dialog here keeps it from outliving the detached view.
        dialog?.cancel ()
        // Cleared only if still this view, so a newer attached view stays registered.
        if (ChildLock.playerView === this) ChildLock.playerView = null
        super.onDetachedFromWindow ()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw ||
            h != oldh) { updateLayout () }
    }

    /**
     * These overrides send pivot and scale to the surface without calling super, so the frame and
     * its foreground overlay keep their own transform.
     */
    override fun setPivotX (pivotX: Float) {
        surfaceView.pivotX =  pivotX
    }

    override fun setPivotY (pivotY: Float) {
        surfaceView.pivotY =  pivotY
    }

    override fun setScaleX (scaleX: Float) {
        surfaceView.scaleX =  scaleX
    }

    override fun setScaleY (scaleY: Float) {
        surfaceView.scaleY =  scaleY
    }

    companion object {

        const val NO_VALUE = 0

    }
}
