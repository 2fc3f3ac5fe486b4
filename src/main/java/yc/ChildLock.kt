package yc

import tv.zaltato.android.data.Auth
import tv.zaltato.android.data.Data
import tv.zaltato.android.internal.Channel
import tv.zaltato.android.player.Player
import playlist.PlaylistRequest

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

    /** Plays one channel of the K3 list through the main player. */
    class ChannelPlayer {
        private var channel: Channel? = null

        fun isPlaying() = Player.getInstance().isPlaying

        fun setChannel(value: Channel) {
            channel = value
        }

        fun play() {
            channel?.let { Data.getInstance().getChannelById(it.id) }?.let { Player.getInstance().play(it) }
        }

        /** Plays the queue's current item (a VOD queue) through the main player. */
        fun play(request: PlaylistRequest) {
            request.items.getOrNull(request.index)?.let { Player.getInstance().playUrl(it.url) }
        }

        /** Stops playback; the main player always releases the stream. */
        fun stop(release: Boolean) {
            Player.getInstance().stopPlay()
        }
    }
}
