/*
 * Shows ExoPlayer video on a SurfaceView with a PlayerForeground overlay on top for the stub,
 * buffering and message display. Assigning player moves the surface holder and listener
 * registration from the old player to the new one. State callbacks then switch the overlay's stub
 * and buffering flags on the main thread. setScale fits the video by scaling the SurfaceView
 * around its centre, and onSizeChanged redoes that fit from the stored zoom and ratio.
 */
package tv.zaltato.android.player

import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import androidx.appcompat.content.res.AppCompatResources
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer

class PlayerView : FrameLayout, Player.EventListener {
    private val surfaceView = SurfaceView(context)
    private val mForeground = PlayerForeground(context)
    /**
     * These hold the last zoom and ratio that setScale accepted. A ratio of 0 means none has been
     * accepted yet, so onSizeChanged then has no effect.
     */
    private var lastZoom = 0
    private var lastRatio = 0f

    /**
     * Holds the resolved text and optional icon. Every assignment, including null, is passed on to
     * the foreground.
     */
    private var mMessage: Pair<String, Drawable?>? = null
        set(value) {
            field = value
            mForeground.setMessage(value)
        }

    var player: SimpleExoPlayer? = null
        set(value) {
            // Detach the surface from the previous player
            field?.let {
                val holder: SurfaceHolder? = surfaceView.holder
                // The old player drops the surface only when it is this view's own holder.
                if (holder != null)
                    it.clearVideoSurfaceHolder(holder)
            }
            field?.removeListener(this)

            // The old player must be detached before this line, because after it field refers to
            // the new player.
            field = value
            field?.setVideoSurfaceHolder(surfaceView.holder)
            // Register this view as the player's listener
            field?.addListener(this)
            // The stub is hidden only in STATE_READY (3), the same value that hides it in the
            // state callback; a null player always shows it.
            mForeground.setStub(value?.playbackState != Player.STATE_READY)
        }

    constructor(context: Context) : super(context) {
        // The surface is added first so that the foreground, added second, is drawn over the
        // video. All three constructors keep this order.
        addView(surfaceView)
        addView(mForeground)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        addView(surfaceView)
        addView(mForeground)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        addView(surfaceView)
        addView(mForeground)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // This reapplies the last fit with the new size, so a setScale call made while the view
        // was still 0×0 takes effect once the view is laid out.
        setScale(lastZoom, lastRatio)
    }

    /**
     * Takes ((string resource id, format argument), icon resource id). The argument fills the
     * string's format placeholder, and an icon id of 0 or less gives no drawable.
     */
    fun setMessage(message: Pair<Pair<Int, String?>, Int>?) {
        this.mMessage = message?.let { (text, icon) ->
            context.getString(text.first, text.second) to icon.takeIf { it > 0 }?.let { AppCompatResources.getDrawable(context, it) }
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // A callback that arrives off the main thread is reposted to it, since the overlay is a
        // view and must only be changed on the UI thread.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            Handler(Looper.getMainLooper()).post { onPlayerStateChanged(playWhenReady, playbackState) }
        } else {
            // These are ExoPlayer states: 1 idle, 2 buffering, 3 ready, 4 ended. Only ready hides
            // the stub, only buffering shows the indicator, and any other value changes nothing.
            when (playbackState) {
                1 -> {
                    mForeground.setStub(true)
                    mForeground.setBuffering(false)
                }
                2 -> {
                    mForeground.setStub(true)
                    mForeground.setBuffering(true)
                }
                3 -> {
                    mForeground.setStub(false)
                    mForeground.setBuffering(false)
                }
                4 -> {
                    mForeground.setStub(true)
                    mForeground.setBuffering(false)
                }
            }
        }
    }

    fun prepare() {
        // Shows the buffering indicator before the player has reported any state.
        mForeground.setBuffering(true)
    }

    fun setScale(zoom: Int, channelRatio: Float) {
        if(channelRatio == 0f) return

        // The values are stored before the size check so that onSizeChanged can replay a call made
        // before layout.
        lastRatio = channelRatio
        lastZoom = zoom

        val vHeight = height.toFloat()
        val vWidth = width.toFloat()
        if (vHeight == 0f || vWidth == 0f) return
        val surRatio = if (vHeight > 0) vWidth / vHeight else 0.0f
        val mVideoWidth: Float
        val mVideoHeight: Float

        val matrix = Matrix()
        matrix.setScale(1.01f, 1.01f, vWidth / 2, vHeight / 2)

        // Zoom 0 fits the whole video inside the view, zoom 1 fills the view and crops the
        // overflow, and any other value stretches the video to the view. For a 1920×1080 view
        // (ratio 1.78) and a channel ratio of 1.33, zoom 0 gives 1440×1080 and zoom 1 gives
        // 1920×1440.
        when (zoom) {
            0 -> when {
                surRatio < channelRatio -> {
                    mVideoWidth = vWidth
                    mVideoHeight = vWidth / channelRatio
                }
                surRatio > channelRatio -> {
                    mVideoWidth = vHeight * channelRatio
                    mVideoHeight = vHeight
                }
                else -> {
                    mVideoWidth = vWidth
                    mVideoHeight = vHeight
                }
            }
            1 -> when {
                surRatio < channelRatio -> {
                    mVideoWidth = vHeight * channelRatio
                    mVideoHeight = vHeight
                }
                surRatio > channelRatio -> {
                    mVideoWidth = vWidth
                    mVideoHeight = vWidth / channelRatio
                }
                else -> {
                    mVideoWidth = vWidth
                    mVideoHeight = vHeight
                }
            }
            else -> {
                mVideoWidth = vWidth
                mVideoHeight = vHeight
            }
        }

        // The scales are relative to the view, which the SurfaceView fills. In the example, zoom 0
        // gives 0.75×1 and zoom 1 gives 1×1.33.
        val scaleX = mVideoWidth / vWidth
        val scaleY = mVideoHeight / vHeight
        // The change is posted to the UI thread, and the centre pivot keeps the scaled video
        // centred.
        post {
            surfaceView.pivotX = vWidth / 2
            surfaceView.pivotY = vHeight / 2
            surfaceView.scaleX = scaleX
            surfaceView.scaleY = scaleY
        }

    }
}
