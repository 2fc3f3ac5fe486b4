/*
 * A view that hosts the player's video surface, a loading spinner, a status text and an optional
 * subtitle overlay, and keeps them in step with the player's video state. Once attached, it
 * collects player.videoState in the view tree's lifecycle scope and pushes each field into a
 * property whose setter acts only when the value changes. Changes to frame size, video size, scale
 * type or the view's own size all lead to updateVideoScale, which sizes the surface and scales it
 * to the video's aspect ratio. Surface creation hands the surface to the player, and surface
 * destruction asks the player to release it.
 */
package tv.zaltato.player.video_frame

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.doOnPreDraw
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlin.NoWhenBranchMatchedException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import playback.PlayerDependency

import player.PlayerControl
import player.SignalInfo

import videoframe.FrameSize
import videoframe.ScaleType

@AndroidEntryPoint
class VideoFrame(
    context: Context, attrs: AttributeSet?,
) : FrameLayout(context, attrs), SurfaceHolder.Callback {

    @Inject
    internal lateinit var player: PlayerControl

    @Inject
    internal lateinit var dependency: PlayerDependency

    /**
     * Registering this view as the holder callback is how surfaceCreated and surfaceDestroyed
     * reach the player.
     */
    private val videoSurface = SurfaceView(context).apply {
        holder.addCallback(this@VideoFrame)
    }
    private val progressBar = ProgressBar(context).apply {
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        }
        isIndeterminate = true
        visibility = View.GONE
    }
    private val statusText = TextView(context).apply {
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.END or Gravity.BOTTOM
            // A 16dp margin is converted to pixels, so a density of 2.0 gives 32px on each side.
            val margin = (16 * context.resources.displayMetrics.density).toInt()
            setMargins(margin, margin, margin, margin)
        }
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
    }

    private var progressJob: Job? = null
    private var attachJob: Job? = null
    private var subtitleView: TextView? = null

    /**
     * When this is null, updateVideoScale falls back to the view's own width and height.
     */
    private var frameSize: FrameSize? = null
        set(value) {
            if (field != value) {
                field = value
                updateVideoScale()
            }
        }

    /**
     * Any pending show job is cancelled first. Turning the spinner on defers visibility to a
     * coroutine on the lifecycle scope, or on a main-thread scope when there is no owner. Turning
     * it off hides the spinner at once.
     */
    private var showProgress: Boolean = false
        set(value) {
            if (field != value) {
                progressJob?.cancel()
                field = value
                if (value) progressJob =
                    (findViewTreeLifecycleOwner()?.lifecycleScope ?: CoroutineScope(Dispatchers.Main)).launch {
                        progressBar.visibility = View.VISIBLE
                    }
                else progressBar.visibility = View.GONE
            }
        }

    /**
     * Assigning cancels the previous toast and shows the new one, so at most one is on screen;
     * assigning null only cancels.
     */
    private var toast: Toast? = null
        set(value) {
            field?.cancel()
            field = value
            value?.show()
        }

    /**
     * The order of addView sets the z-order: the surface is at the bottom and the spinner and
     * status text sit above it. A subtitle view added later sits above all of them.
     */
    init {
        setBackgroundColor(Color.BLACK)
        addView(videoSurface)
        addView(progressBar)
        addView(statusText)
    }

    private var scaleType: ScaleType = ScaleType.SCREEN
        set(value) {
            if (field != value) {
                field = value
                // Only a scale type change animates the rescale and announces the new type in a
                // toast.
                updateVideoScale(true)
                toast = Toast.makeText(context, "ScaleType: $value", Toast.LENGTH_SHORT)
            }
        }

    /**
     * The 0x0 start is treated as an unknown size, which keeps the scale at 1 until real
     * dimensions arrive.
     */
    private var videoSize: SignalInfo = SignalInfo(0, 0)
        set(value) {
            if (field != value) {
                field = value
                updateVideoScale()
            }
        }

    /**
     * Hides the video by covering it with a black foreground on API 23+, or by making it
     * transparent on older versions; the surface itself stays alive.
     */
    private var showVideo: Boolean = true
        set(value) {
            if (field != value) {
                field = value
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    videoSurface.foreground = if (value) null else ColorDrawable(Color.BLACK)
                } else {
                    videoSurface.alpha = if (value) 1f else 0f
                }
            }
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // With no lifecycle owner, nothing is collected. Each setter below may call
        // updateVideoScale, which cancels any running animation, so a videoSize change in the same
        // state cuts short the animation that a scaleType change just started.
        attachJob = findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
            player.videoState.collect { state ->
                frameSize = state.frameSize
                scaleType = state.scaleType
                showProgress = state.showProgress
                showVideo = state.showVideo
                videoSize = state.videoSize
                applySubtitle(state.subtitle)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops collecting the state. Clearing the toast through its setter cancels one that is
        // still showing.
        attachJob?.cancel()
        toast?.cancel()
        toast = null
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The view's size is the frame size whenever frameSize is null, so a resize must recompute
        // the scale.
        if (w != oldw || h != oldh) {
            updateVideoScale()
        }
    }

    private fun updateVideoScale(animate: Boolean = false) {
        videoSurface.animate().cancel()
        val frameSize = frameSize ?: FrameSize(width, height)
        // Before the first layout, width and height are 0, so this returns without touching the
        // surface.
        if (frameSize.width <= 0 || frameSize.height <= 0) return
        val params = videoSurface.layoutParams
        // The layout params are replaced only when the size differs. requestLayout is posted so
        // that it runs after the current pass.
        if (params.width != frameSize.width || params.height != frameSize.height) {
            videoSurface.layoutParams = LayoutParams(frameSize.width, frameSize.height)
            post { requestLayout() }
        }
        // planeRatio is video width over height, viewRatio is surface width over height; either
        // stays 0 while a size is unknown, which leaves scale at 1.
        val planeRatio = when (videoSize.run { width > 0 && height > 0 }) {
            true -> videoSize.run { width / height.toFloat() }
            false -> 0f
        }
        val viewRatio = when (videoSurface.layoutParams.run { width > 0 && height > 0 }) {
            true -> videoSurface.layoutParams.run { width / height.toFloat() }
            false -> 0f
        }
        // Worked example with a 1920x1080 surface (viewRatio 1.778) and 4:3 video (planeRatio
        // 1.333). Ordinal 0 fits the video inside the surface: scaleX = 1.333*1080/1920 = 0.75, so
        // the picture is 1440 wide. Ordinal 1 fits the width: scaleY = 1920/1.333/1080 = 1.333,
        // which overflows vertically. Ordinal 2 fits the height.
        val (scaleX, scaleY) = when {
            planeRatio == 0f || viewRatio == 0f -> listOf(1f, 1f)
            else -> when (scaleType.ordinal) {
                0 -> when {
                    planeRatio < viewRatio -> listOf(planeRatio * videoSurface.layoutParams.height / videoSurface.layoutParams.width, 1f)
                    planeRatio > viewRatio -> listOf(1f, videoSurface.layoutParams.width / planeRatio / videoSurface.layoutParams.height)
                    else -> listOf(1f, 1f)
                }
                1 -> listOf(1f, videoSurface.layoutParams.width / planeRatio / videoSurface.layoutParams.height)
                2 -> listOf(planeRatio * videoSurface.layoutParams.height / videoSurface.layoutParams.width, 1f)
                else -> throw NoWhenBranchMatchedException()
            }
        }
        when (animate) {
            // This animates over 150ms from the current scale; the cancel at the top of the method
            // stops an earlier animation before a new one starts.
            true -> videoSurface.animate()
                .setDuration(150)
                .scaleX(scaleX)
                .scaleY(scaleY)
                .start()
            false -> {
                videoSurface.scaleX = scaleX
                videoSurface.scaleY = scaleY
            }
        }
    }

    private fun applySubtitle(value: String?) {
        // A non-null text reuses the existing overlay or builds one. A fresh view is added
        // transparent and fades in.
        subtitleView = value?.let {
            (subtitleView ?: TextView(context).newSubtitleView()).apply {
                text = it
                if (parent == null) {
                    alpha = 0f
                    addView(this)
                    // This waits until the view is laid out before fading, so the animation starts
                    // from a measured view.
                    doOnPreDraw {
                        animate().alpha(1f).start()
                    }
                }
            }
        } ?: subtitleView?.let {
            if (it.parent != null) {
                removeView(it)
            }
            null
        }
    }

    /**
     * Full-size with a black background, so the subtitle overlay hides the video behind it.
     */
    private fun TextView.newSubtitleView(): TextView {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        setBackgroundColor(Color.BLACK)
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        return this
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        val surface = holder.surface
        // The surface is stored on the player and also set on exoPlayer when one already exists.
        player.surface = surface
        player.exoPlayer?.setVideoSurface(surface)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // no-op
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The player is told to drop the surface as soon as the holder destroys it.
        player.releaseSurface()
    }
}
