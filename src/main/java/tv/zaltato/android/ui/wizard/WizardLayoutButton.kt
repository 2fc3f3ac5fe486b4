/*
 * A focusable card view that clips itself and its children to a rounded-corner path. Over that it
 * paints a rotatable sheen gradient, an optional front drawable and a check mark, and it plays a
 * looping video preview from url into a child SurfaceView or TextureView while focused or pressed.
 * With a SurfaceView child, the ExoPlayer is built in surfaceCreated and released in
 * surfaceDestroyed; with a TextureView child, it is built in onFinishInflate or onAttachedToWindow
 * and released in onDetachedFromWindow. Focus and press changes start playback through
 * startPlayback or stop it, and the video child stays at alpha 0 until onRenderedFirstFrame
 * reveals it. The flat flag switches text colour, elevation and the accent fill drawn under the
 * background.
 */
package tv.zaltato.android.ui.wizard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.view.children

import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ExoPlaybackException as PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.device.DeviceInfo
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.video.VideoSize

import util.RoundedDrawable

import outline.ButtonOutlineProvider

import tv.zaltato.android.ui.views.DrawableLoader

import styleables.InputStyleables

import tv.zaltato.android.AppSingleton as App
import tv.zaltato.android.R

import kotlin.math.roundToInt

class WizardLayoutButton constructor(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs, 0), SurfaceHolder.Callback, Player.Listener {

    /**
     * Corner radii in pixels, 2dp by default and overridden from the layout attributes in init.
     * onSizeChanged builds the clip path from them, so a change takes effect only at the next size
     * change.
     */
    private var radiusTopLeft: Int = (2 * resources.displayMetrics.density).roundToInt()
    private var radiusTopRight: Int = (2 * resources.displayMetrics.density).roundToInt()
    private var radiusBottomLeft: Int = (2 * resources.displayMetrics.density).roundToInt()
    private var radiusBottomRight: Int = (2 * resources.displayMetrics.density).roundToInt()
    private var showGradient: Boolean = true
    private var fixedAspect: Boolean = false
    /**
     * Rounded-corner clip path, rebuilt in onSizeChanged and applied in draw.
     */
    val path = Path()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var player: ExoPlayer? = null
    var surface: Surface? = null
    var url: String = ""
        set(value) {
            // Only a changed, non-empty URL does anything. With a live SurfaceView surface, the
            // player is released and rebuilt on that surface. With a TextureView child, surface
            // stays null, so the existing player just reloads the URL if the view is focused or
            // pressed. Setting an empty URL doesn't stop current playback.
            if (field != value) {
                field = value
                if (value.isNotEmpty()) {
                    if (surface != null) {
                        player?.release()
                        initPlayer()
                        player?.setVideoSurface(surface)
                    }
                    if (isFocused || isPressed) {
                        player?.run {
                            startPlayback()
                        }
                    }
                }
            }
        }
    /**
     * Playback errors since the last STATE_READY or first rendered frame; incremented in
     * onPlayerError.
     */
    private var errorCount:Int = 0

    /**
     * Colour resolved from the theme's colorAccent attribute: the text colour while flat, and the
     * fill under the background while raised.
     */
    private val accentColor: Int

    /**
     * Check mark drawn in the top-right corner while active, tinted with the red_timeline colour.
     */
    val activeDrawable: Drawable
    /**
     * Sheen drawn over the content in onDrawForeground, rotated by gradientDegrees and faded by
     * gradientAlpha.
     */
    private val gradient: GradientDrawable
    /**
     * Alpha from 0 to 255, applied to the gradient at each draw; it redraws only while the
     * gradient is shown.
     */
    var gradientAlpha = 0xFF
        set(value) {
            if (field != value) {
                field = value
                if (showGradient)
                    invalidate()
            }
        }

    /**
     * Rotation of the gradient in degrees, around the view centre.
     */
    var gradientDegrees: Float = 0F
        set(value) {
            if (field != value) {
                field = value
                if (showGradient)
                    invalidate()
            }
        }

    /**
     * A non-null image becomes the view background; null keeps the current background.
     */
    var image: Drawable? = null
        set(value) {
            if (field != value) {
                field = value
                value?.let {
                    background = value
                }
            }
        }

    var front: Drawable? = null
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    var index: Int = -1

    /**
     * Toggles the check mark drawn in onDrawForeground.
     */
    var active: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /**
     * Flat means TextView children use the accent colour and elevation is 0. Raised means white
     * text, 3dp elevation and the accent fill in draw. Any running elevation animation is
     * cancelled first so it can't overwrite the new z.
     */
    var flat: Boolean = true
        set(value) {
            if (field != value) {
                field = value

                for (childView in children) {
                    if (childView is TextView)
                        childView.setTextColor(
                            if (value)
                                accentColor
                            else
                                Color.WHITE
                        )
                }

                animate().cancel()
                z =
                    if (value)
                        0F
                    else
                        3 * resources.displayMetrics.density

                invalidateOutline()
                invalidate()
            }
        }

    init {

        showGradient = true

        // If ContextCompat.getDrawable throws or returns null, the !! fails and the drawable is
        // loaded through DrawableLoader instead. mutate() keeps the tint from reaching other users
        // of the same drawable resource.
        val activeDrawable = try {
            ContextCompat.getDrawable(context, R.drawable.ic_check)!!.mutate()
        } catch (e: Exception) {
            DrawableLoader.load(context, R.drawable.ic_check, null)
        }.mutate()

        @ColorInt val accent: Int? = ContextCompat.getColor(context, R.color.red_timeline)

        if (accent != null)
            activeDrawable.setTint(accent)
        else
            activeDrawable.setTintList(null)

        this.activeDrawable = activeDrawable

        // With resolveRefs true, typedValue.data ends up holding the final colour value.
        val typedValue = TypedValue()
        context.theme.resolveAttribute(R.attr.colorAccent, typedValue, true)
        @ColorInt val accentColor = typedValue.data
        this.accentColor = accentColor

        // A left-to-right gradient from the listed ARGB stops; its bounds and rotation are set
        // each frame in onDrawForeground.
        gradient = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(
                0x0000_0000,
                0x0303_0303,
                0x060E_0E0E,
                0x101F_1F1F,
                0x1338_3838,
                0x1857_5757,
                0x237E_7E7E,
                0x27AC_ACAC,
                0x32E0_E0E0,
                0x38FF_FFFF,
                0x32E5_E5E5,
                0x27B0_B0B0,
                0x2381_8181,
                0x1859_5959,
                0x1339_3939,
                0x1020_2020,
                0x060E_0E0E,
                0x0303_0303,
                0x0000_0000
            )
        )

        // can be focused, flat = true
        flat = true
        // Focus and click are needed for the focus and press handlers that drive playback.
        isFocusable = true
        isClickable = true

        foreground = RoundedDrawable(context)
        outlineProvider = ButtonOutlineProvider(this)

        url = ""

        // Layout attributes override the defaults above, by index into
        // InputStyleables.wizardLayoutButton: 0 bottom-left, 1 top-left, 2 bottom-right and 3
        // top-right radius, 4 fixedAspect, 5 showGradient. Every read happens before recycle
        // returns the array.
        attrs?.let {
            val arr = resources.obtainAttributes(it, InputStyleables.wizardLayoutButton)
            radiusTopLeft = arr.getDimensionPixelSize(1, radiusTopLeft)
            radiusTopRight = arr.getDimensionPixelSize(3, radiusTopRight)
            radiusBottomLeft = arr.getDimensionPixelSize(0, radiusBottomLeft)
            radiusBottomRight = arr.getDimensionPixelSize(2, radiusBottomRight)
            showGradient =
                arr.getBoolean(5, showGradient)
            fixedAspect =
                arr.getBoolean(4, fixedAspect)
            arr.recycle()
        }
    }

    //region Player
    fun initPlayer() {
        // Decoder fallback lets playback try a lower-priority decoder when the first fails to
        // initialise; extension renderer mode 2 prefers extension renderers over the platform
        // ones.
        val renderersFactory = DefaultRenderersFactory(App.getAppContext())
        renderersFactory.setEnableDecoderFallback(true)
        renderersFactory.setExtensionRendererMode(2)
        val trackSelector = DefaultTrackSelector(App.getAppContext())

        // buffer duration sanity checks: setBufferDurationsMs checks
        // bufferForPlaybackMs >= 0, bufferForPlaybackAfterRebufferMs >= 0, minBufferMs >= both
        // and maxBufferMs >= minBufferMs.
        // These values (min 4000, max 20000, 2000 to start, 4000 after a rebuffer, all ms) must
        // match the checks above. Each start threshold must be at most min, and min at most max,
        // so change both places together.
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(DefaultAllocator(true, 65536))
            .setBufferDurationsMs(4000, 20000,
            2000, 4000)
            .setTargetBufferBytes(-1).setPrioritizeTimeOverSizeThresholds(false).setBackBuffer(0, false)
            .build()

        // The player is built on the main looper, so listener callbacks such as
        // onRenderedFirstFrame run on the UI thread and can touch child views directly. The load
        // control uses 64 KiB allocation segments, an unset byte target so it sizes the buffer
        // from the selected tracks, and no back buffer.
        val builder = SimpleExoPlayer.Builder(App.getAppContext(), renderersFactory)
        builder.setLooper(Looper.getMainLooper())
        builder.setMediaSourceFactory(
            DefaultMediaSourceFactory(
                DefaultDataSourceFactory(App.getAppContext())
            )
        )
        builder.setTrackSelector(trackSelector)
        builder.setBandwidthMeter(DefaultBandwidthMeter.Builder(App.getAppContext()).build())
        builder.setLoadControl(loadControl)
        val player = builder.build()

        (player as SimpleExoPlayer)
            .let { p ->
                p.addListener(this as Player.Listener)
            }

        this.player = player
        player.addListener(this as Player.Listener)
        // If the view is already focused or pressed when the player is built, playback starts at
        // once instead of waiting for the next focus change.
        if (url.isNotEmpty() && (isFocused || isPressed))
            startPlayback()
    }
    //endregion

    //region Set Player
    fun startPlayback() {
        // Each call builds a fresh media source from url, because stop() in the focus and press
        // handlers leaves the player idle and prepare() is needed to play again. REPEAT_MODE_ALL
        // loops the preview.
        if (url.isEmpty())
            return
        player?.run {
            val dataSourceFactory = DefaultDataSourceFactory(context)
            val mediaSource = DefaultMediaSourceFactory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(Uri.parse(url)))
            setMediaSource(mediaSource)
            playWhenReady = true
            repeatMode = Player.REPEAT_MODE_ALL
            prepare()
        }
    }
    //endregion

    //region Player Listener override
    override fun onRenderedFirstFrame() {
        // The first frame can arrive after focus and press are gone; playback is then stopped and
        // the video child stays hidden. Otherwise the SurfaceView or TextureView child is shown
        // now, so no blank surface appears before the video.
        val active = isFocused || isPressed
        if (!active) {
            player?.stop()
        }

        errorCount = 0
        for (childView in children) {
            if (active &&
                (childView is SurfaceView || childView is TextureView)
            ) {
                childView.alpha = 1F
            }
        }
    }

    /**
     * Pressing starts playback just as focus does. Releasing stops it and hides the video child,
     * even while the view still has focus.
     */
    override fun dispatchSetPressed(pressed: Boolean) {
        if (pressed) {
            player?.run {
                startPlayback()
            }
        }
        else {
            player?.stop()
            for (childView in children) {
                if (childView is SurfaceView || childView is TextureView) {
                    childView.animate().cancel()
                    childView.alpha = 0F
                }
            }
        }
        super.dispatchSetPressed(pressed)
    }

    override fun onPlayerError(error: PlaybackException) {
        error.message
        errorCount++
    }

    /**
     * 3 is Player.STATE_READY.
     */
    override fun onPlaybackStateChanged(value: Int) {
        if (value == 3)
            errorCount = 0
    }
    //endregion

    //region Surface Callback override
    override fun surfaceCreated(holder: SurfaceHolder) {
        // The surface is kept so the url setter can rebuild the player on it later; with an empty
        // url, no player is made until url is set.
        this.surface = holder.surface
        if (url.isNotEmpty()) {
            initPlayer()
            player?.setVideoSurface(surface)
        }
    }

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int
    ) {

    }

    /**
     * The player is stopped, detached from the surface and released before the surface goes.
     * Clearing surface makes the url setter skip rebuilding until a new surface is created.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        player?.let {
            it.stop()
            it.clearVideoSurface()
            it.release()
        }
        surface = null
    }
    //endregion

    //region Draw and Layout override
    override fun draw(canvas: Canvas) {
        // Clipping first makes the background, accent fill, children (including the video) and
        // foreground all take the rounded shape.
        canvas.clipPath(path)
        if (!flat) {
            canvas.drawColor(accentColor)
        }
        super.draw(canvas)
    }

    override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)

        // For a 200x100 view, setBounds gives (-40, 0, 240, 100) and inset(0, -200) grows it to
        // (-40, -200, 240, 300). Offsetting by 0.2 of its 280 px width and by -100 then gives (16,
        // -300, 296, 200).
        if (showGradient) {
            canvas.save()
            canvas.rotate(
                gradientDegrees,
                (width / 2).toFloat(),
                (height / 2).toFloat()
            )
            this.gradient.run {
                setBounds(
                    (-width * 0.2f).roundToInt(),
                    0,
                    (width * 1.2f).roundToInt(),
                    height
                )
                bounds.inset(0, -200)
                bounds.offset((bounds.width() * 0.2f).roundToInt(), -100)
                alpha = gradientAlpha
                draw(canvas)
            }
            canvas.restore()
        }

        front?.let {
            it.setBounds(0, 0, width, height)
            it.draw(canvas)
        }

        // The check mark is a square of side width/6 in the top-right corner; for a 300 px wide
        // view, offs is 50 and the bounds are (250, 0, 300, 50).
        if (active) {
            activeDrawable.apply {
                width.let {
                    val offs = it / 6
                    setBounds(it - offs, 0, it, offs)
                    draw(canvas)
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With a fixed aspect, height is width × 11/9, so 180 px wide gives 220 px tall. Children
        // are measured with both as AT_MOST limits, then the measured size is forced to exactly
        // that, ignoring the parent's height spec.
        if (fixedAspect) {
            MeasureSpec.getSize(widthMeasureSpec).let {
                val h =
                    (it / 9f * 11).roundToInt()
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec(it, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST)
                )
                setMeasuredDimension(it, h)
            }
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Each corner is a quarter arc in a square box whose side is twice its radius; radius 4 on a
     * 100 px wide view puts the top-right box at (92, 0, 100, 8). The first arc starts a new
     * contour, and arcTo joins the rest with straight edges. invalidateOutline makes the outline
     * provider recompute for the new size.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        if (w <= 0 || h <= 0)
            return

        val r = RectF()
        path.reset()

        r.set(0F, 0F, radiusTopLeft.toFloat() * 2, radiusTopLeft.toFloat() * 2)
        path.arcTo(r, 180F, 90F, true)

        r.set(w - radiusTopRight.toFloat() * 2, 0F, w.toFloat(), radiusTopRight.toFloat() * 2)
        path.arcTo(r, 270F, 90F, false)

        r.set(
            w - radiusBottomRight.toFloat() * 2,
            h - radiusBottomRight.toFloat() * 2,
            w.toFloat(),
            h.toFloat()
        )
        path.arcTo(r, 0F, 90F, false)

        r.set(
            0F,
            h - radiusBottomLeft.toFloat() * 2,
            radiusBottomLeft.toFloat() * 2,
            h.toFloat()
        )
        path.arcTo(r, 90F, 90F, false)

        path.close()

        invalidateOutline()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // A SurfaceView child registers this view for surface callbacks, so its player is made in
        // surfaceCreated; a TextureView child gets a player right away. Both start at alpha 0 and
        // wait for onRenderedFirstFrame.
        for (childView: View in children) {
            if (childView is SurfaceView) {
                childView.alpha = 0F
                childView.holder.addCallback(this)
            }
            if (childView is TextureView) {
                childView.alpha = 0F
                initPlayer()
                player?.setVideoTextureView(childView)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Rebuilds the TextureView player that onDetachedFromWindow released when the view comes
        // back; with a SurfaceView child, the surface callbacks handle this instead.
        if (player == null) {
            for (childView in children) {
                if (childView is TextureView) {
                    initPlayer()
                    player?.setVideoTextureView(childView)
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Only the TextureView setup is released here; a SurfaceView's player is released in
        // surfaceDestroyed.
        if (children.any { it is TextureView }) {
            player?.release()
            player = null
        }
        super.onDetachedFromWindow()
    }

    override fun onFocusChanged(
        gainFocus: Boolean,
        direction: Int,
        previouslyFocusedRect: Rect?
    ) {
        super.onFocusChanged(
            gainFocus,
            direction,
            previouslyFocusedRect
        )

        // Raised buttons animate their elevation to 9dp on focus and back to 3dp on loss.
        if (!flat) {
            animate().cancel()
            animate().z(
                resources.displayMetrics.density * (if (gainFocus) 9 else 3))
                .start()
        }

        // Gaining focus starts playback only when a player exists. Losing it stops playback and
        // hides the video child at once, cancelling any alpha animation.
        if (gainFocus) {
            player?.run {
                startPlayback()
            }
        }
        else {
            player?.stop()
            for (childView in children) {
                if (childView is SurfaceView || childView is TextureView) {
                    childView.animate().cancel()
                    childView.alpha = 0F
                }
            }
        }
    }

    //endregion

    //region Ignored player listeners
    override fun onVolumeChanged(value: Float) {}

    /**
     * The empty overrides in this region are Player.Listener events the view doesn't react to.
     */
    override fun onPlayWhenReadyChanged(flag: Boolean, value: Int) {}

    override fun onMediaMetadataChanged(data: MediaMetadata) {}

    override fun onStaticMetadataChanged(list: MutableList<Metadata>) {}

    override fun onPlaybackSuppressionReasonChanged(value: Int) {}

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {}

    override fun onIsLoadingChanged(flag: Boolean) {}

    override fun onSeekProcessed() {}

    override fun onPlayerStateChanged(flag: Boolean, value: Int) {}

    override fun onPlaybackParametersChanged(value: PlaybackParameters) {}

    override fun onDeviceInfoChanged(value: DeviceInfo) {}

    override fun onAudioAttributesChanged(value: AudioAttributes) {}

    override fun onDeviceVolumeChanged(value: Int, flag: Boolean) {}

    override fun onVideoSizeChanged(value: VideoSize) {}

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        value: Int
    ) {
    }

    override fun onEvents(player: Player, events: Player.Events) {}

    override fun onTimelineChanged(item: Timeline, value: Int) {}

    override fun onAvailableCommandsChanged(commands: Player.Commands) {}

    override fun onSurfaceSizeChanged(first: Int, second: Int) {}

    override fun onIsPlayingChanged(flag: Boolean) {}

    override fun onRepeatModeChanged(value: Int) {}

    override fun onMetadata(value: Metadata) {}

    override fun onAudioSessionIdChanged(value: Int) {}

    override fun onShuffleModeEnabledChanged(flag: Boolean) {}

    override fun onSkipSilenceEnabledChanged(flag: Boolean) {}

    override fun onMediaItemTransition(mediaItem: MediaItem?, value: Int) {}
    //endregion
}
