package tv.zaltato.android.ui.wizard

import a6.Assertions
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import bf.RoundedDrawable
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.upstream.DefaultDataSource
import g4.BufferSettings
import g4.TrackSelectorConfig
import tv.zaltato.android.App
import x5.BandwidthMeter
import y5.Allocator
import y5.RendererFactory

/**
 * Holds one player per attach: it is built in onAttachedToWindow and released in
 * onDetachedFromWindow.
 */
class WizardLearnPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    FrameLayout(context, attrs) {
    var player: SimpleExoPlayer? = null
    private val textureView: TextureView
    var url = ""
        set(url) {
            // Re-prepares only when the URL really changes and a player exists. Before attach the
            // new value is just stored.
            if (field != url) {
                field = url
                if (player != null) {
                    prepareMedia()
                }
            }
        }

    /*
     ** Visibility
     */
    private var visible = true
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Only VISIBLE counts as shown, so INVISIBLE and GONE both stop playback.
        setVisible(visibility == VISIBLE)
    }

    private fun setVisible(value: Boolean) {
        // Repeated calls with the same state neither re-prepare nor stop again.
        if (visible != value) {
            visible = value
            if (value) {
                prepareMedia()
            } else {
                player?.stop()
            }
        }
    }

    fun prepareMedia() {
        // An empty URL or a hidden view loads nothing.
        if (url.isEmpty() || !visible) {
            return
        }

        player?.let {
            val dataSourceFactory = DefaultDataSource.Factory(context)
            val mediaSource = DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(
                MediaItem.fromUri(Uri.parse(url))
            )
            it.setMediaSource(mediaSource)
            it.prepare()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val trackSelector = TrackSelectorConfig(App.instance.applicationContext).apply {
            flag = true
            level = 2
        }

        val bandwidthMeter = BandwidthMeter(App.instance.applicationContext)

        val playerConfigurator = ExoPlayer.Builder(App.instance.applicationContext, trackSelector).apply {
            setMediaSourceFactory(DefaultMediaSourceFactory(App.instance.createDataSourceFactory(null)))
            setBandwidthMeter(bandwidthMeter)
            setRenderersFactory(
                RendererFactory.Builder(App.instance.applicationContext).build()
            )
            // Validates the buffer durations used by the load control below
            BufferSettings.assertGreaterOrEqual(2000, 0, "bufferForPlaybackMs", "0")
            BufferSettings.assertGreaterOrEqual(4000, 0, "bufferForPlaybackAfterRebufferMs", "0")
            // These checks require bufferForPlayback 2000 ≤ minBuffer 4000 ≤ maxBuffer 20000, and
            // bufferForPlaybackAfterRebuffer 4000 ≤ minBuffer 4000. Changed values must keep that
            // order.
            BufferSettings.assertGreaterOrEqual(4000, 2000, "minBufferMs", "bufferForPlaybackMs")
            BufferSettings.assertGreaterOrEqual(4000, 4000, "minBufferMs", "bufferForPlaybackAfterRebufferMs")
            BufferSettings.assertGreaterOrEqual(20000, 4000, "maxBufferMs", "minBufferMs")
            val allocator = Allocator(true, 65536)
            // Of these arguments, the values 4000, 20000, 2000 and 4000 must match the ones
            // checked above.
            setLoadControl(
                BufferSettings(allocator, 4000, 20000, 2000, 4000, -1, false, 0, false)
            )
        }

        // The builder may build only once. Each attach creates a fresh builder, so this holds
        // across re-attachments.
        Assertions.checkState(!playerConfigurator.buildCalled)
        playerConfigurator.buildCalled = true
        player = SimpleExoPlayer(playerConfigurator).also {
            it.setVideoTextureView(textureView)
            // Playback loops forever. It starts as soon as prepareMedia has set a source and the
            // player is ready.
            it.setRepeatMode(Player.REPEAT_MODE_ALL)
            it.setPlayWhenReady(true)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        player?.let {
            // The texture view is detached before release, so the released player no longer
            // renders into it.
            it.clearVideoTextureView(textureView)
            it.stop()
            it.release()
        }
    }

    init {
        textureView = TextureView(context).also {
            it.layoutParams = LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            addView(it)
        }

        // The foreground is drawn over the child texture view.
        foreground = RoundedDrawable(context)
    }
}
