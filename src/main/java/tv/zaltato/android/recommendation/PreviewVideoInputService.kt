package tv.zaltato.android.recommendation

import android.content.Context
import android.media.tv.TvContract
import android.media.tv.TvInputManager
import android.media.tv.TvInputService
import android.net.Uri
import android.view.Surface
import b.A.a.a.c_2
import b.z.Q
import c.d.a.a.I
import c.d.a.a.J
import c.d.a.a.T
import c.d.a.a.V
import c.d.a.a.j.E
import c.d.a.a.l.o
import c.d.a.a.l_2
import c.d.a.a.n.a.b_2
import c.d.a.a.n.l
import c.d.a.a.n.s
import c.d.a.a.n.u
import c.d.a.a.o.F
import c.d.a.a.r
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import tv.zaltato.android.AppSingleton

/**
 * Each session plays one channel into the surface the system provides.
 */
class PreviewVideoInputService : TvInputService() {

    private inner class PreviewSession(private var context: Context) : TvInputService.Session(context), J.b_2 {

        private var player: T? = null
        private val mediaSourceFactory: l.a_2
        private var downloadCache: b_2? = null
        private var channelData: String? = null

        override fun onTune(channelUri: Uri): Boolean {
            // Tuning is reported first, so every false return below leaves the session in the
            // tuning state.
            notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING)

            val authKey = AppSingleton.settings.storage.getString("authKey", null)
            // With no stored authKey or no last path segment, tuning fails.
            if (authKey == null || channelUri.lastPathSegment == null) return false

            val channelId = (channelUri.lastPathSegment)!!.toLong()
            try {
                val cursor = context.contentResolver.query(Q.a(channelId), null, null, null, null)
                if (cursor != null) {
                    // Only an exact single match is read; otherwise channelData keeps whatever
                    // value it already held.
                    if (cursor.count == 1) {
                        cursor.moveToFirst()
                        val channel = c_2.a(cursor)
                        if (channel.a.getAsByteArray(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA) != null) {
                            val url = channel.a.getAsByteArray(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA)
                            channelData = String(url, Charsets.UTF_8)
                        }
                    }
                    cursor.close()
                }
            } catch (e: Exception) {
                // Any failure while reading the channel clears channelData, so the tune below
                // returns false.
                channelData = null
            }

            if (channelData == null) return false

            player?.a(true)
            val hlsMediaSource: HlsMediaSource = HlsMediaSource.Factory(mediaSourceFactory)
                    .a(c.d.a.a.j.c.a.b_2())
                    .createMediaSource(Uri.parse("$channelData.m3u8?ssl=false&q=eco&key=$authKey"))
            player?.a(hlsMediaSource, true, false)

            return true
        }

        /**
         * These callbacks are required by the interface and intentionally do nothing.
         */
        override fun b() {}
        override fun a(tracksGroups: E, trackSelections: o) = Unit
        override fun a(params: r) {}
        override fun a(error: I) = Unit
        override fun a(repeatMode: Int) = Unit
        override fun a(isLoading: Boolean) = Unit
        override fun a(timeline: V, manifest: Any?, reason: Int) = Unit
        override fun onSetStreamVolume(volume: Float) {}
        override fun onSetCaptionEnabled(enabled: Boolean) {}

        init {
            player = Q.h(context)
            channelData = try {
                g.a.a.a_2(context).a("url_video")
            } catch (e: Exception) {
                null
            }
            mediaSourceFactory = s(context, u(F.a(AppSingleton.instance, "ExoPlayerPreview"), null))
            player?.let {
                it.l()
                it.c_4.g.addIfAbsent(l_2.a_2(this))
            }
        }

        override fun a(playWhenReady: Boolean, playbackState: Int) {
            // State 4 leaves the reported availability unchanged; unknown states report an unknown
            // reason.
            when (playbackState) {
                1 -> notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_WEAK_SIGNAL)
                2 -> notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_BUFFERING)
                3 -> notifyVideoAvailable()
                4 -> player?.let { it.a(it.c(), 0L) }
                else -> notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN)
            }
        }

        override fun onRelease() {
            player?.i()
            // Clearing the reference makes later callbacks and surface changes no-ops after
            // release.
            player = null
            downloadCache?.b()
        }

        override fun onSetSurface(surface: Surface?): Boolean {
            player?.a(surface)
            return true
        }
    }

    override fun onCreateSession(inputId: String): Session {
        return PreviewSession(this)
    }
}
