package settings

import android.content.Context
import android.view.View
import android.widget.Button
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import player.PlayerControl2

/** A stream settings control: an icon and a label. */
class ControlButton(context: Context) : Button(context) {
    fun setDrawable(drawable: Int) = setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, 0, 0, 0)
}

/** Where the stream settings' menus open: the screen that plays. */
interface StreamSettingsHost {
    fun currentModel(): StreamSettingsModel?
    fun showVideoMenu()
    fun showPlaybackSpeedMenu()
    fun showSubtitlesMenu()
    fun showAudioMenu()
    fun dismissMenu()
}

/** The settings of the stream playing: its audio and subtitle tracks (the player's), and the views that show them. */
open class StreamSettingsModel(private val player: PlayerControl2) {
    val observers = mutableListOf<WeakReference<View>>()

    /** The stream's tracks, read again each time the player reports the video's size. */
    val currentMediaStream: Flow<CurrentMediaStream>
        get() = player.signalInfo.map {
            CurrentMediaStream(
                player.audioTracks().map { Track(audioTrackId = it.name, textTrackId = null) },
                player.textTracks().map { Track(audioTrackId = null, textTrackId = it) },
            )
        }

    /** Forgets [view], and the views already gone. */
    fun removeObservers(view: View) {
        observers.removeAll { it.get() == null || it.get() === view }
    }

    class CurrentMediaStream(val audioTracks: List<Track>, val subtitleTracks: List<Track>)

    /** A track by its id in the stream. */
    class Track(val audioTrackId: String?, val textTrackId: String?)
}
