package tv.zaltato.media_player.data

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.media3.common.TrackSelectionOverride
import extensions.capitalized
import extensions.launchIn
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.onEach
import player.AudioTrack
import player.PlayerControl
import player.PlayerManager
import player.PlayerStates
import player.SubtitleTrack
import player.VideoTrack
import provider.SettingsProvider
import settings.UserSettings
import streams.StreamsContract
import streams.TrackItem
import java.util.Locale

/**
 * Turns the player's track lists into TrackItem lists and applies selections through
 * PlayerManager; both constructor arguments must be PlayerManager instances.
 */
internal class StreamModel(
    private val playerControl: PlayerControl,
    private val playerStates: PlayerStates,
) : ViewModel(), StreamsContract {

    /**
     * Starts from the last emitted value, or false if none has been emitted yet.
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
        // With label "Main" and language "en" this gives "Main (English)" in an English locale;
        // with no label it gives the capitalized language name alone.
        if (label == null && language == null) return null

        // The language name follows the device's default locale.
        val displayLanguage = if (language != null) Locale(language).displayLanguage else null

        return if (label.isNullOrEmpty()) {
            displayLanguage?.capitalized()
        } else {
            // A label with no language is returned unchanged.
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
        // Matches the whole TrackItem; an item missing from the current list is ignored.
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
        // Unlike video selection, this matches itemData against the wrapped track rather than the
        // TrackItem.
        val entry = tracks.find { it.data == itemData } ?: return
        val track = entry.data as? AudioTrack ?: return

        (playerControl as PlayerManager).setAudioTrack(track)
    }

    // =============================================================================================

    override fun selectSubtitle(itemData: Any?) {
        val subtitle = itemData as? SubtitleTrack
        val manager = playerControl as PlayerManager

        if (subtitle != null) {
            val player = manager.player
            // track type 3: text tracks; a subtitle matches a single-track group with the same format
            val group = player.currentTracks.groups
                .filter { it.mediaTrackGroup.type == 3 }
                .firstOrNull { group ->
                    group.length == 1 && group.getTrackFormat(0).let { format ->
                        format.id == subtitle.id &&
                            format.label == subtitle.label &&
                            format.language == subtitle.language
                    }
                }

            // Pins track 0 of the matched group and turns text tracks back on.
            var parameters = group?.let {
                player.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(3, false)
                    .setOverrideForType(TrackSelectionOverride(it.mediaTrackGroup, 0))
                    .build()
            }
            // If no group matches, text is disabled instead of keeping the previous subtitle.
            if (parameters == null) {
                parameters = player.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(3, true)
                    .build()
            }
            player.trackSelectionParameters = parameters
            return
        }

        // no subtitle selected: disable text tracks
        val player = manager.player
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(3, true)
            .build()
    }

    override fun getSubtitleLabel(): String? {
        // Returns null when no subtitle is active.
        return _subtitleTracks.value.find(TrackItem::isActive)?.title
    }

    // =============================================================================================

    override fun setAudioDownMix(value: Boolean) {
        val manager = playerControl as PlayerManager
        val downMixState = manager.audioDownMixState
        // Does nothing when the requested value is already the current state.
        if (value == downMixState.value) return

        val audioOptions = manager.audioOptions
        // The options and the stored preference are written only when they differ;
        // SharedPreferences.apply saves in the background.
        if (audioOptions.downMix != value) {
            audioOptions.downMix = value
            val preference =
                ((audioOptions.settingsProvider as SettingsProvider).settings as UserSettings).audioDownMix
            preference.value = value
            (preference.preferences as SharedPreferences).edit()
                .putBoolean("setting_player_audio_down_mix", value)
                .apply()
        }
        // The state is updated even when the options already held the value.
        downMixState.value = value

        // track type 1: audio; disable the selected audio track and restore it afterwards
        val group = manager.player.currentTracks.groups
            .firstOrNull { it.mediaTrackGroup.type == 1 && it.isSelected } ?: return
        // Finds the position of the playing track inside its group; if none is selected, audio is
        // neither disabled nor restored.
        val index = (0 until group.mediaTrackGroup.length).firstOrNull { group.isTrackSelected(it) }
        if (index != null) {
            // The restore is stored before audio is disabled; it re-enables audio and pins the
            // same group and index.
            manager.pendingTrackSelection = {
                manager.player.trackSelectionParameters = manager.player.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(1, false)
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
                    .build()
            }
            val player = manager.player
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(1, true)
                .build()
        }
    }
}
