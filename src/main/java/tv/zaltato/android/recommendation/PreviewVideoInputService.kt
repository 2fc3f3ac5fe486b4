/*
 * Plays TV-provider channels inside a TvInputService, creating one PreviewSession with its own
 * ExoPlayer for each session the system opens. On tune, the session reads the channel row's
 * internal provider data as a base stream address. It then starts HLS playback of that address
 * with the stored authKey added. Player state changes are reported to the TV framework as video
 * available or unavailable, and playback that ends restarts from the beginning. The framework's
 * surface goes straight to the player, and onRelease frees the player.
 */
package tv.zaltato.android.recommendation

import android.content.Context
import android.media.tv.TvInputManager
import android.media.tv.TvInputService
import android.net.Uri
import android.view.Surface
import androidx.tvprovider.media.tv.Channel
import androidx.tvprovider.media.tv.TvContractCompat
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import net.grandcentrix.tray.AppPreferences
import tv.zaltato.android.AppSingleton

class PreviewVideoInputService : TvInputService() {

    private inner class PreviewSession(private var context: Context) : TvInputService.Session(context), Player.EventListener {

        private var player: SimpleExoPlayer? = null
        /**
         * Built once in init and used for every source this session creates. It wraps an HTTP
         * source factory that uses an ExoPlayerPreview user agent.
         */
        private val mediaSourceFactory: DataSource.Factory
        private var downloadCache: SimpleCache? = null
        /**
         * Base stream address. It starts as the url_video preference and is replaced by the
         * channel's provider data when a tune finds that data.
         */
        private var channelData: String? = null

        override fun onTune(channelUri: Uri): Boolean {
            // Reported first so the framework treats the channel as tuning until the player
            // reaches the ready state.
            notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING)

            val authKey = AppSingleton.getPreference().getString("authKey", null)
            // Without an auth key, or without a channel id at the end of the URI, the tune fails
            // and no playback starts.
            if (authKey == null || channelUri.lastPathSegment == null) return false

            val channelId = (channelUri.lastPathSegment)!!.toLong()
            try {
                // The provider data is used only when the query returns exactly one row. Otherwise
                // channelData keeps its earlier value, which is either the preference or a
                // previous tune's address. Any exception while reading clears channelData, which
                // makes the tune fail.
                val cursor = context.contentResolver.query(TvContractCompat.buildChannelUri(channelId), null, null, null, null)
                if (cursor != null) {
                    if (cursor.count == 1) {
                        cursor.moveToFirst()
                        val channel = Channel.fromCursor(cursor)
                        if (channel.internalProviderDataByteArray != null) {
                            val url = channel.internalProviderDataByteArray
                            channelData = String(url, Charsets.UTF_8)
                        }
                    }
                    cursor.close()
                }
            } catch (e: Exception) {
                channelData = null
            }

            if (channelData == null) return false

            player?.playWhenReady = true
            // For a base address X and key K, the requested playlist is
            // X.m3u8?ssl=false&q=eco&key=K.
            val hlsMediaSource: HlsMediaSource = HlsMediaSource.Factory(mediaSourceFactory)
                    .setPlaylistParserFactory(DefaultHlsPlaylistParserFactory())
                    .createMediaSource(Uri.parse("$channelData.m3u8?ssl=false&q=eco&key=$authKey"))
            // Resets the position to the start and keeps the rest of the player state. Because
            // playWhenReady is already true, playback begins as soon as the source is ready.
            player?.prepare(hlsMediaSource, true, false)

            return true
        }

        override fun onSeekProcessed() {}
        override fun onTracksChanged(tracksGroups: TrackGroupArray, trackSelections: TrackSelectionArray) = Unit
        override fun onPlaybackParametersChanged(params: PlaybackParameters) {}
        override fun onPlayerError(error: ExoPlaybackException) = Unit
        override fun onRepeatModeChanged(repeatMode: Int) = Unit
        override fun onLoadingChanged(isLoading: Boolean) = Unit
        override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) = Unit
        override fun onSetStreamVolume(volume: Float) {}
        override fun onSetCaptionEnabled(enabled: Boolean) {}

        init {
            player = ExoPlayerFactory.newSimpleInstance(context)
            channelData = try {
                AppPreferences(context).getString("url_video", null)
            } catch (e: Exception) {
                null
            }
            mediaSourceFactory = DefaultDataSourceFactory(context, DefaultHttpDataSourceFactory(Util.getUserAgent(AppSingleton.getAppContext(), "ExoPlayerPreview"), null))
            player?.addListener(this)
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // ExoPlayer states map as 1 idle, 2 buffering, 3 ready, 4 ended. At the end, the
            // player seeks to position 0 of the current window, so the preview loops.
            when (playbackState) {
                1 -> notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_WEAK_SIGNAL)
                2 -> notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_BUFFERING)
                3 -> notifyVideoAvailable()
                4 -> player?.let { it.seekTo(it.currentWindowIndex, 0L) }
                else -> notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN)
            }
        }

        /**
         * With player set to null, later player calls from onTune and onSetSurface do nothing.
         */
        override fun onRelease() {
            player?.release()
            player = null
            downloadCache?.release()
        }

        override fun onSetSurface(surface: Surface?): Boolean {
            // A null surface detaches the video output. The call always reports success.
            player?.setVideoSurface(surface)
            return true
        }
    }

    override fun onCreateSession(inputId: String): Session {
        // Each session gets its own player and its own preference read. The inputId is not used.
        return PreviewSession(this)
    }
}
