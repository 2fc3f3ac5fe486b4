/*
 * Wraps a SimpleExoPlayer as a PlayerCommon that plays HLS streams onto a Surface and forwards
 * player events to the listener kept in PlayerCommon. The constructor builds one data source
 * chain: HTTP, wrapped by a default factory, then by a read-only cache. Every prepare call reuses
 * that chain. Surface and URL are coupled: a URL prepared while no surface exists is kept in url
 * and prepared again once setSurfaceImplement supplies one. Errors, state changes and video sizes
 * reach the listener only while its reference still yields an object.
 */
package tv.zaltato.android.player

import android.content.Context
import android.net.Uri
import android.view.Surface

import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.FileDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.video.VideoListener

import java.io.File
import java.lang.ref.SoftReference

class PlayerExo(
    mContext: Context,
    val trackSelector: DefaultTrackSelector,
    bandwidthMeter: DefaultBandwidthMeter
) : PlayerCommon(), Player.EventListener, VideoListener {
    private val mediaDataSourceFactory: DataSource.Factory
    private var downloadDirectory: File? = null
    /**
     * The player is built with extension renderers off and without a DRM session manager, so only
     * built-in renderers and content without DRM are used.
     */
    val player: SimpleExoPlayer = ExoPlayerFactory.newSimpleInstance(
        mContext,
        DefaultRenderersFactory(mContext, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF),
        trackSelector,
        null as DefaultDrmSessionManager?
    )
    private var surf: Surface? = null
    /**
     * Holds a URL only when it was prepared without a surface; prepare clears it when a surface is
     * present.
     */
    var url: String? = null

    init {
        mediaDataSourceFactory = buildDataSourceFactory(mContext, object: TransferListener {
            override fun onTransferStart(source: DataSource?, dataSpec: DataSpec?, isNetwork: Boolean) {
                // As soon as a transfer starts, the first value of a "code" response header is
                // passed to onErrorCode, or an empty string if the header maps to null.
                if (source?.responseHeaders?.containsKey("code") == true) {
                    playerListener.get()?.onErrorCode(source.responseHeaders["code"]?.get(0) ?: "")
                }
            }

            override fun onBytesTransferred(source: DataSource?, dataSpec: DataSpec?, isNetwork: Boolean, bytesTransferred: Int) {}

            override fun onTransferEnd(source: DataSource?, dataSpec: DataSpec?, isNetwork: Boolean) {}

            override fun onTransferInitializing(source: DataSource?, dataSpec: DataSpec?, isNetwork: Boolean) {}
        })

        // This object receives the player's events, and because playWhenReady is set here, any
        // prepared source starts as soon as it is ready.
        player.addListener(this)
        player.playWhenReady = true
        player.addVideoListener(this)
        player.analyticsCollector
    }

    /**
     * Only playWhenReady is cleared, so the source and position are kept and PlayPause can resume.
     */
    override fun Pause() {
        player.playWhenReady = false
    }

    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {}

    override fun Play() {
    }

    override fun setVolume(level: Float) {
        player.volume = level
    }

    override fun setSpeed(speed: Float) {
        player.setPlaybackParameters(PlaybackParameters(speed))
    }

    /**
     * Keeps the media source and position, unlike stop and release, which reset them with
     * stop(true).
     */
    override fun stopWithoutClear() {
        player.stop(false)
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {}

    override fun onSeekProcessed() {}

    override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {}

    override fun onLoadingChanged(isLoading: Boolean) {
    }

    override fun onPositionDiscontinuity(reason: Int) {
    }

    override fun onRepeatModeChanged(repeatMode: Int) {}

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

    /**
     * Only width and height reach the listener; rotation and pixel ratio are dropped.
     */
    override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
        playerListener?.get()?.onChangeSize(width, height)
    }

    private fun buildDataSourceFactory(
        ctx: Context,
        listener: TransferListener
    ): DataSource.Factory {
        // The HTTP factory is wrapped in DefaultDataSourceFactory so that non-HTTP URIs also open,
        // and reads then go through the shared download cache.
        return buildReadOnlyCacheDataSource(
            DefaultDataSourceFactory(ctx, buildHttpDataSourceFactory(listener)),
            getDownloadCache(ctx)
        )
    }

    private fun buildHttpDataSourceFactory(listener: TransferListener): HttpDataSource.Factory {
        return DefaultHttpDataSourceFactory("ExoPlayer", listener)
    }

    /**
     * Synchronized on this player; the cache itself comes from SimpleCacheInstance.
     */
    @Synchronized
    private fun getDownloadCache(ctx: Context): Cache {
        return SimpleCacheInstance.getDownloadCache(ctx)
    }

    private fun getDownloadDirectory(ctx: Context): File? {
        if (downloadDirectory == null) {
            downloadDirectory = ctx.getExternalFilesDir(null)
            if (downloadDirectory == null) {
                downloadDirectory = ctx.filesDir
            }
        }
        return downloadDirectory
    }

    private fun buildReadOnlyCacheDataSource(
        upstreamFactory: DefaultDataSourceFactory,
        cache: Cache
    ): CacheDataSourceFactory {
        // With a null sink factory nothing is written to the cache, which is only read through
        // file data sources. If a cache read fails, the cache is bypassed and the upstream is
        // used.
        return CacheDataSourceFactory(
            cache,
            upstreamFactory,
            FileDataSourceFactory(),
            null,
            CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
            null
        )
    }

    /**
     * Errors and state changes are dropped when the listener reference yields null.
     */
    override fun onPlayerError(error: ExoPlaybackException?) {
        if (playerListener.get() != null)
            playerListener.get()!!.onError(error)
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if (playerListener.get() != null) {
            playerListener.get()!!.onStateChanged(playbackState)
        }
    }

    /**
     * The resetting stop clears the source before release frees the player, which must not be used
     * afterwards.
     */
    override fun release() {
        player.stop(true)
        player.release()
    }

    override fun setSurfaceImplement(surf: Surface?) {
        this.surf = surf
        // A URL left from a prepare without a surface is prepared again here. With a surface this
        // clears url, but with null it is stored again.
        player.setVideoSurface(surf)
        if (url != null)
            prepare(url ?: "")
    }

    override fun removeSurfaceImplement(surface: Surface?) {
        if (surf != null) {
            // Detaches only when the given surface is the current one, so removing an older
            // surface leaves a newer one attached.
            if (surf == surface) {
                setSurfaceImplement(null)
            }
        }
    }

    override fun stop() {
        player.stop(true)
    }

    /**
     * Every URL is treated as HLS. For example, prepare("x") without a surface sets url to "x" and
     * still prepares the player; a later setSurfaceImplement(s) prepares "x" again and clears url.
     */
    override fun prepare(url: String) {
        if (surf == null)
            this.url = url
        else
            this.url = null
        // run() executes on the calling thread
        Thread(Runnable {
            // Inside the lambda, url is the parameter, so the stream is parsed even when the field
            // has just been cleared.
            val mediaSource = HlsMediaSource.Factory(mediaDataSourceFactory)
                .setExtractorFactory(DefaultHlsExtractorFactory())
                .setPlaylistParserFactory(DefaultHlsPlaylistParserFactory())
                .createMediaSource( Uri.parse(url))
            // Playback starts from the new source's default position, while the player's other
            // state is not reset.
            player.prepare(mediaSource, true, false)
        }).run()
    }

    override fun onAddListener(playerListener: SoftReference<PlayerCommon.PlayerListener>?) {
    }

    override fun seekTo(position: Int) {
        // Positions are in milliseconds, widened from Int to Long.
        player.seekTo(position.toLong())
    }

    override fun PlayPause() {
        // Flips playWhenReady; after Pause, for example, it becomes true again.
        player.playWhenReady = !player.playWhenReady
    }

    /**
     * Paused while ready, or in the ended or idle state, gives false.
     */
    override fun isPlaying(): Boolean {
        return player.playWhenReady && (player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_BUFFERING)
    }
}
