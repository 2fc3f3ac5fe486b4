package player

import android.app.Dialog
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.SimpleExoPlayer
import tv.zaltato.android.data.Auth
import tv.zaltato.android.data.Data
import tv.zaltato.android.internal.Channel
import tv.zaltato.android.internal.Playlist
import tv.zaltato.android.player.Player
import tv.zaltato.android.player.PlayerExo
import tv.zaltato.android.ui.views.PlayerView
import tv.zaltato.android.v2.data.Devices
import playlist.PlaylistRequest
import appcore.ProgressProvider

/**
 * The K3 player controller. It hands on to the main player (Player) and the main key (the OTT key
 * of data/Auth, which also stores it).
 */
object ChildLock {
    var key: String?
        get() = Auth.getOttKey()
        set(value) = Auth.setOttKey(value)

    fun saveKey(value: String?) {
        key = value
    }

    val player = ChannelPlayer()

    /** The volume the player has when not muted, 0..1. */
    var volume = 1f
        private set
    var isMuted = false
        private set

    fun setMuted(value: Boolean) {
        isMuted = value
        Player.getInstance().setVolume(if (value) 0f else volume)
    }

    fun setSpeed(speed: Float) {
        Player.getInstance().setSpeed(speed)
    }

    /** Hears the stream played, the picture's scale and the player's errors. */
    interface Listener {
        fun onScaleChanged(scale: Float)
        fun onError(code: Int, message: String)
        fun onStreamChanged(source: Int, stream: Int, format: Format?)
    }

    val listeners = ArrayList<Listener>()

    /** The child mode: the device's child control (the main player then plays child channels only). */
    val enabled get() = Devices.currentDevice?.childControl == true

    /** The picture's scale (zoom); each change reaches the listeners. */
    var scale = 1f
        set(value) {
            field = value
            listeners.toList().forEach { it.onScaleChanged(value) }
        }

    /** The ExoPlayer of the main player, while it plays through ExoPlayer. */
    val exoPlayer: SimpleExoPlayer? get() = (Player.getInstance().player as? PlayerExo)?.player

    /** The main player takes the changed settings (mobile data) at once. */
    fun refresh() {
        Player.getInstance().updateSettings()
    }

    /** The main player restarts the stream (after a change of its cache or HTTP stack). */
    fun reset() {
        Player.getInstance().restartPlay()
    }

    /** The K3 player view showing the picture, while one is attached. */
    var playerView: PlayerView? = null

    /** The channel playing. */
    val channel: Channel? get() = Playlist.activeChannel

    /** The clock time (unix ms) a live channel plays from after a seek back, or -1 at live. */
    var archiveStart = -1L
        private set

    /** The span of what plays that can be sought in, [length] ms (0 when there is none). */
    class SeekRange(val length: Int)

    val timeline: SeekRange get() = SeekRange(exoPlayer?.duration?.takeIf { it != C.TIME_UNSET }?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt() ?: 0)

    /** While channels are only browsed (a held key) the player stops; it plays the channel again when active. */
    fun setActive(value: Boolean) {
        if (value) Data.getInstance().activeChannel?.let { Player.getInstance().play(it) } else player.stop(false)
    }

    /** Until when (unix ms) the device's viewing limit blocks playing, or -1 when it does not (the main version's devices). */
    val lockedUntil: Long get() = Devices.currentDevice?.timeBlock?.takeIf { it.blocked }?.changeTime ?: -1L

    /** A dialog the player waits on the user for (a PIN, a question), while one is open. */
    var pendingDialog: Dialog? = null

    /** The video format playing and the channel's format id (Playlist.activeFormatId). */
    val activeFormat: Pair<Format, Int>? get() = exoPlayer?.videoFormat?.let { Pair(it, Playlist.activeFormatId) }

    /**
     * What plays: a live channel, live with a time shift, a catch-up programme, not yet, a demo,
     * a VOD queue, a recording, a channel without EPG. The order is the one PlayerLayout reads by
     * ordinal.
     */
    enum class PlayerType { LIVE, TIMESHIFT, CATCHUP, COMING_SOON, DEMO, VOD, RECORD, NO_EPG }

    /** Where the player is: [startTime] of what plays (unix ms), [position] and [duration] in ms. */
    data class PlayerState(val type: PlayerType, val startTime: Long, val position: Long, val duration: Long, val canRewind: Boolean)

    /** The VOD queue playing, or null while a channel plays. */
    var source: PlaylistRequest? = null
        private set

    /** The window of the live stream playing, when ExoPlayer knows its clock time. */
    private fun liveWindow(): Timeline.Window? {
        val player = exoPlayer ?: return null
        val window = player.currentTimeline.takeIf { !it.isEmpty }?.getWindow(player.currentWindowIndex, Timeline.Window())
        return window?.takeIf { it.windowStartTimeMs != C.TIME_UNSET }
    }

    /** The clock time (unix ms) of the live edge, or -1 when no live stream plays. */
    val liveTime: Long get() = liveWindow()?.let { it.windowStartTimeMs + it.durationMs } ?: -1L

    /** The clock time (unix ms) of what plays. */
    fun currentTime(): Long = liveWindow()?.let { it.windowStartTimeMs + (exoPlayer?.currentPosition ?: 0L) } ?: System.currentTimeMillis()

    val state: PlayerState
        get() {
            val exo = exoPlayer
            val duration = exo?.duration?.takeIf { it != C.TIME_UNSET } ?: 0L
            val type = when {
                exo == null -> PlayerType.COMING_SOON
                source != null -> PlayerType.VOD
                archiveStart >= 0 -> PlayerType.TIMESHIFT
                else -> PlayerType.LIVE
            }
            // A catch-up programme plays as a time shift from its start: how far it is watched.
            if (archiveStart >= 0) ProgressProvider.currentItem?.let { ProgressProvider.onPosition(it, ((currentTime() / 1000).toInt() - it.start).coerceIn(0, it.stop - it.start)) }
            return PlayerState(type, liveWindow()?.windowStartTimeMs ?: 0L, exo?.currentPosition ?: 0L, duration, channel?.rewind ?: true)
        }

    fun changeVolume(value: Float) {
        volume = value
        if (!isMuted) Player.getInstance().setVolume(value)
    }

    /** A step of 10 s back or forward; [source] says what asked (the buttons, a tap, the remote). */
    fun seek(forward: Boolean, source: String) {
        val exo = exoPlayer ?: return
        val step = if (forward) 10000L else -10000L
        if (liveWindow() != null && this.source == null) player.playFromTime(currentTime() + step)
        else player.seekTo((exo.currentPosition + step).coerceAtLeast(0L), source)
    }

    /** Plays one channel of the K3 list through the main player. */
    class ChannelPlayer {
        var channel: Channel? = null
            private set

        fun isPlaying() = Player.getInstance().isPlaying

        fun setChannel(value: Channel) {
            channel = value
        }

        fun play() {
            source = null
            archiveStart = -1L
            channel?.let { Data.getInstance().getChannelById(it.id) }?.let { Player.getInstance().play(it) }
        }

        /** Plays the queue's current item (a VOD queue) through the main player. */
        fun play(request: PlaylistRequest) {
            source = request
            request.items.getOrNull(request.index)?.let { Player.getInstance().playUrl(it.url) }
        }

        /** Plays from a clock time (unix ms) within the live stream's window, which ExoPlayer knows. */
        fun playFromTime(time: Long) {
            val window = liveWindow() ?: return
            exoPlayer?.seekTo((time - window.windowStartTimeMs).coerceAtLeast(0))
            archiveStart = time
        }

        /** A shift back from live of [shift] ms; a negative one returns to live. */
        fun setShiftTime(shift: Long) {
            val player = exoPlayer ?: return
            if (shift < 0) player.seekToDefaultPosition().also { archiveStart = -1L } else playFromTime(System.currentTimeMillis() - shift)
        }

        /** Seeks a recording to [position] ms; [source] says what asked (a tap, the remote). */
        fun seekTo(position: Long, source: String) {
            exoPlayer?.seekTo(position)
        }

        /** Stops playback; the main player always releases the stream. */
        fun stop(release: Boolean) {
            Player.getInstance().stopPlay()
        }
    }
}
