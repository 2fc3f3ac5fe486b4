/*
 * Plays the media at url, looping, in a TextureView that fills this frame, under a rounded
 * foreground drawable. The player exists only while the view is attached: onAttachedToWindow
 * builds it and loads media, and onDetachedFromWindow releases it and clears the field.
 * prepareMedia is the one loading path. It is reached on attach, on a changed url while a player
 * exists, and when the view becomes visible, and it does nothing while url is empty or the view is
 * hidden. Hiding stops the player but keeps it.
 */
package tv.zaltato.android.ui.wizard

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import util.RoundedDrawable
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import tv.zaltato.android.AppSingleton

class WizardLearnPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    FrameLayout(context, attrs) {
    /**
     * Null before attach and after detach, so outside callers must null-check it.
     */
    var player: SimpleExoPlayer? = null
    private val textureView: TextureView
    var url = ""
        set(url) {
            // Assigning the same url is ignored, so playback is not restarted. Before attach only
            // the field is stored, and attach then loads it.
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
    /**
     * Only VISIBLE counts as visible, so INVISIBLE and GONE both stop the player.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        setVisible(visibility == VISIBLE)
    }

    private fun setVisible(value: Boolean) {
        // Repeated calls with the same value do nothing, so a view that is already visible is not
        // prepared again.
        if (visible != value) {
            visible = value
            if (value) {
                prepareMedia()
            } else {
                // The instance is kept. Showing the view again reloads url through prepareMedia.
                player?.stop()
            }
        }
    }

    fun prepareMedia() {
        // A url set while the view is hidden is loaded only when the view becomes visible.
        if (url.isEmpty() || !visible) {
            return
        }

        // With no player, nothing is loaded here; attach calls this again once the player exists.
        player?.let {
            val dataSourceFactory = DefaultDataSourceFactory(context)
            val mediaSource = DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(
                MediaItem.fromUri(Uri.parse(url))
            )
            it.setMediaSource(mediaSource)
            it.prepare()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val appContext = AppSingleton.getAppContext()
        val trackSelector = DefaultTrackSelector(appContext)

        val bandwidthMeter = DefaultBandwidthMeter.Builder(appContext).build()

        // The builder checks bufferForPlayback 2000 ≤ minBuffer 4000 ≤ maxBuffer 20000, and
        // bufferForPlaybackAfterRebuffer 4000 ≤ minBuffer 4000. Changed values must keep that order.
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(DefaultAllocator(true, 65536))
            .setBufferDurationsMs(4000, 20000, 2000, 4000)
            .build()

        // A fresh builder each attach, as a builder may build only once.
        player = SimpleExoPlayer.Builder(appContext, DefaultRenderersFactory(appContext))
            .setTrackSelector(trackSelector)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSourceFactory(appContext)))
            .setBandwidthMeter(bandwidthMeter)
            .setLoadControl(loadControl)
            .build().also {
            it.setVideoTextureView(textureView)
            it.setRepeatMode(Player.REPEAT_MODE_ALL)
            it.setPlayWhenReady(true)
        }
        // playWhenReady is already true, so playback starts as soon as preparation finishes.
        prepareMedia()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        player?.let {
            // The surface is detached before the player is stopped and released.
            it.clearVideoTextureView(textureView)
            it.stop()
            it.release()
        }
        // Clearing the field makes later url or visibility changes skip the released player.
        player = null
    }

    init {
        textureView = TextureView(context).also {
            it.layoutParams = LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            addView(it)
        }

        foreground = RoundedDrawable(context)
    }
}
