/*
 * Presents the player's video, audio and subtitle tracks as TrackItem lists for a track-selection
 * interface, and turns selections back into PlayerManager calls. The init block mirrors the
 * player's track and down-mix flows into local StateFlows, which back the list flows and the
 * labels. Selections either look up an entry in those lists or search the player's track groups.
 * Down-mix changes are saved to preferences and applied by deselecting and later restoring the
 * playing audio track. A separate list of stream addresses, with a current source, supports
 * cycling to the next stream.
 */
package tv.zaltato.media_player.data

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import extensions.launchIn
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.onEach
import player.AudioTrack
import player.SubtitleTrack
import player.VideoTrack
import provider.SettingsProvider
import settings.UserSettings
import streams.StreamProvider as StreamsContract
import streams.TrackItem
import java.util.Locale
import player.PlayerControl
import player.PlayerControl2 as PlayerManager
import player.PlayerStates

internal class StreamModel(
    private val playerControl: PlayerControl,
    private val playerStates: PlayerStates,
) : ViewModel(), StreamsContract {

    /**
     * Seeded from the player's cached value, or false if it has none. Because it is exposed as a
     * SharedFlow view of a StateFlow, every new collector receives the latest value first.
     */
    private val _audioDownMix =
        MutableStateFlow((playerStates as PlayerManager).audioDownMix.replayCache.firstOrNull() ?: false)
    override val audioDownMixFlow: SharedFlow<Boolean> = _audioDownMix.asSharedFlow()

    private val _videoTracks = MutableStateFlow(emptyList<TrackItem>())
    override val videoTracksFlow: SharedFlow<List<TrackItem>> = _videoTracks.asSharedFlow()

    private val _subtitleTracks = MutableStateFlow(emptyList<TrackItem>())
    override val subtitleTracksFlow: SharedFlow<List<TrackItem>> = _subtitleTracks.asSharedFlow()

    private val _audioTracks = MutableStateFlow(emptyList<TrackItem>())
    override val audioTracksFlow: SharedFlow<List<TrackItem>> = _audioTracks.asSharedFlow()

    init {
        val states = playerStates as PlayerManager

        states.videoTracks.onEach { tracks ->
            _videoTracks.value = tracks.map { TrackItem(it.isSelected, it.label, it) }
        }.launchIn(this)

        // Audio titles go through localizeTrackName, while video and subtitle titles use the
        // track's label unchanged.
        states.audioTracks.onEach { tracks ->
            _audioTracks.value = tracks.map { TrackItem(it.isSelected, localizeTrackName(it), it) }
        }.launchIn(this)

        states.audioDownMix.launchIn(this) { downMix ->
            _audioDownMix.value = downMix
        }

        states.subtitleTracks.launchIn(this) { tracks ->
            _subtitleTracks.value = tracks.map { TrackItem(it.isSelected, it.label, it) }
        }
    }

    // label with the display language in brackets, or the capitalized display language alone
    private fun localizeTrackName(track: AudioTrack): String? {
        val label = track.label
        val language = track.language
        // Examples in an English default locale: label null and language "de" give "German"; label
        // "Main" and "de" give "Main (German)"; label "Main" and language null give "Main"; label
        // "" and language null give null.
        if (label == null && language == null) return null

        val displayLanguage = if (language != null) Locale(language).displayLanguage else null

        return if (label.isNullOrEmpty()) {
            displayLanguage?.replaceFirstChar { it.titlecase() }
        } else {
            label + if (language.isNullOrEmpty()) "" else " ($displayLanguage)"
        }
    }

    // =============================================================================================

    override val videoLabel: String?
        get() = _videoTracks.value.find(TrackItem::isActive)?.title
            ?.plus(
                (playerStates as PlayerManager).videoSize.replayCache.firstOrNull()?.let { videoSize ->
                    " (${videoSize.width}x${videoSize.height})"
                }.orEmpty()
            ) ?: (playerStates as PlayerManager).videoSize.replayCache.firstOrNull()?.let { videoSize ->
            "${videoSize.width}x${videoSize.height}"
        }.orEmpty()

    override fun selectVideoTrack(itemData: Any) {
        // Matches by equality with the TrackItem itself, unlike selectAudioTrack, which matches on
        // the wrapped track. An unknown item does nothing.
        val entry = _videoTracks.value.find { it == itemData } ?: return

        (playerControl as PlayerManager).setVideoTrack(entry.data as VideoTrack)
    }

    // =============================================================================================

    override val audioLabel: String?
        get() = (playerStates as PlayerManager).audioTracks.replayCache.firstOrNull()
            ?.find(AudioTrack::isSelected)
            ?.let { localizeTrackName(it) } ?: "Unknown"

    override fun selectAudioTrack(itemData: Any) {
        val tracks = _audioTracks.replayCache.firstOrNull() ?: return
        // Compares itemData with the wrapped AudioTrack, not with the TrackItem. With no match, or
        // an entry that is not audio, the selection stays as it is.
        val entry = tracks.find { it.data == itemData } ?: return
        val track = entry.data as? AudioTrack ?: return

        (playerControl as PlayerManager).setAudioTrack(track)
    }

    // =============================================================================================

    override fun selectSubtitle(itemData: Any?) {
        // Any argument that is not a SubtitleTrack, null included, reaches the disabling call at
        // the end.
        val subtitle = itemData as? SubtitleTrack
        val manager = playerControl as PlayerManager

        if (subtitle != null) {
            // track type 3: text tracks; a subtitle matches a single-track group with the same format
            val group = manager.trackGroups(3)
                .firstOrNull { group ->
                    group.length == 1 && group.getFormat(0).let { format ->
                        format.id == subtitle.id &&
                            format.label == subtitle.label &&
                            format.language == subtitle.language
                    }
                }

            // Pins track 0 of the matched group and turns text tracks back on. If no group matches,
            // text is disabled instead of keeping the previous subtitle.
            manager.selectTrack(3, group, 0)
            return
        }

        // no subtitle selected: disable text tracks
        manager.selectTrack(3, null, 0)
    }

    /**
     * Null when no mirrored subtitle item is active.
     */
    override fun getSubtitleLabel(): String? {
        return _subtitleTracks.value.find(TrackItem::isActive)?.title
    }

    // =============================================================================================

    override fun setAudioDownMix(value: Boolean) {
        val manager = playerControl as PlayerManager
        val downMixState = manager.audioDownMixState
        if (value == downMixState.value) return

        val audioOptions = manager.audioOptions
        // Saving is skipped when the audio options already hold the value, but the shared state
        // below is still updated and the track still reselected.
        if (audioOptions.downMix != value) {
            audioOptions.downMix = value
            val preference =
                ((audioOptions.settingsProvider as SettingsProvider).settings as UserSettings).audioDownMix
            // The value goes both to the in-memory preference and to SharedPreferences under its
            // key; apply writes to disk asynchronously.
            preference.value = value
            (preference.preferences as SharedPreferences).edit()
                .putBoolean("setting_player_audio_down_mix", value)
                .apply()
        }
        downMixState.value = value

        // track type 1: audio; disable the selected audio track and restore it afterwards
        // The group and position of the playing track; if none is selected, audio is neither
        // disabled nor restored.
        val (group, index) = manager.selectedTrack(1) ?: return
        // The restore is stored before audio is disabled. This method never runs it itself, so
        // restoring the track depends on the manager invoking pendingTrackSelection.
        manager.pendingTrackSelection = { manager.selectTrack(1, group, index) }
        manager.selectTrack(1, null, 0)
    }

    // =============================================================================================

    /** The streams of the media (their addresses), and the one playing. */
    private var streams = emptyList<String>()
    private var source: String? = null

    fun clearAndSetValues(values: List<String>) {
        // Replaces the list but keeps source, so the next updateStream continues from it if it is
        // still in the new list.
        streams = values
    }

    fun setSource(value: String) {
        source = value
    }

    /** Plays the stream after the current one (the first after the last). */
    fun updateStream() {
        if (streams.isEmpty()) return
        // A source that is null or missing from the list gives index -1, so the first stream is
        // picked. For example, with [a, b, c] and source c, (2 + 1) % 3 picks a.
        val next = streams[(streams.indexOf(source) + 1) % streams.size]
        source = next
        (playerControl as PlayerManager).playUrl(next)
    }

    /** Plays the audio track in [language], if the stream has one. */
    fun setAudioTrack(language: String?) {
        language ?: return
        val manager = playerControl as PlayerManager
        // Picks the first track whose language equals the argument exactly. With no match the
        // audio stays as it is.
        manager.audioTracks.replayCache.firstOrNull()?.find { it.language == language }?.let(manager::setAudioTrack)
    }

    /** Turns the volume up (or down) a tenth. */
    fun incrementVolume(isVolumeUp: Boolean = true) {
        val manager = playerControl as PlayerManager
        // Steps by 0.1 and clamps to the range 0 to 1; for example, 0.95 up gives 1.0 and 0.05
        // down gives 0.
        manager.volumeBar.applyVolume((manager.volumeState.value + if (isVolumeUp) 0.1f else -0.1f).coerceIn(0f, 1f))
    }
}
