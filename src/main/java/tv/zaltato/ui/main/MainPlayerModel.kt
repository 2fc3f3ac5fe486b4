package tv.zaltato.ui.main

import androidx.lifecycle.ViewModel

import com.google.android.gms.internal.measurement.k4_2

import coroutines.Job

import buffer.OverflowPolicy

import eventflow.EventFlows

import flow.ReadOnlyEventFlow
import flow.ReadOnlyValueFlow

import scope.ScopeUtils

import playerui.MutedCollector
import playerui.QualityCollector
import playerui.VolumeCollector
import playerui.EventCollector
import playerui.FullscreenCollector

import player.NamedStreamEntry
import player.PlayerControl
import player.PlayerControl2
import player.PlayerStates
import player.StreamEntry

import valueflow.ValueFlows

/**
 * Модель представления главного плеера.
 *
 * Отслеживает состояние плеера и формирует метку качества текущего потока.
 *
 * @param playerControl Контроллер плеера
 * @param playerStates Объект состояний плеера
 */
class MainPlayerModel(
    val playerControl: PlayerControl2,
    val playerStates: PlayerStates
) : ViewModel() {
    /**
     * Starts from the last recorded value, or false or 0f when none exists. playerStates must also
     * be a PlayerControl, or these casts throw ClassCastException.
     */
    val mutedState = ValueFlows.of((playerStates as PlayerControl).mutedUpdates.recentValues().lastOrNull() ?: false)
    val mutedFlow = ReadOnlyValueFlow(mutedState)

    val volumeState = ValueFlows.of((playerStates as PlayerControl).volumeUpdates.recentValues().lastOrNull() ?: 0.0f)
    val volumeFlow = ReadOnlyValueFlow(volumeState)

    val eventChannel =
        EventFlows.create(1, 1, OverflowPolicy.DROP_OLDEST)
    val eventFlow = ReadOnlyEventFlow(eventChannel)

    val qualityLabelState = ValueFlows.of("")
    val qualityLabelFlow = ReadOnlyValueFlow(qualityLabelState)

    val fullscreenState = ValueFlows.of(true)
    val fullscreenFlow = ReadOnlyValueFlow(fullscreenState)

    var job: Job? = null

    init {
        (playerStates as PlayerControl).apply {
            ScopeUtils.launchCollection(k4_2.g0(playbackEvents, MutedCollector(this@MainPlayerModel, null)), this@MainPlayerModel)
            ScopeUtils.launchCollection(k4_2.g0(mutedUpdates, VolumeCollector(this@MainPlayerModel, null)), this@MainPlayerModel)
            ScopeUtils.launchCollection(k4_2.g0(volumeUpdates, QualityCollector(this@MainPlayerModel, null)), this@MainPlayerModel)
            ScopeUtils.collectInModel(streamUpdates, this@MainPlayerModel, EventCollector(this@MainPlayerModel, null))
            ScopeUtils.launchCollection(k4_2.g0(signalUpdates, FullscreenCollector(this@MainPlayerModel, null)), this@MainPlayerModel)
        }
    }

    override fun onCleared() {
        job?.cancel(null)
    }

    fun updateQualityLabel(model: MainPlayerModel) {
        val playerCtrl = model.playerStates as PlayerControl
        // Uses the first recent stream list, while the signal uses the last.
        val streams = playerCtrl.streamUpdates.recentValues().firstOrNull()
        // An active interlaced stream takes precedence over the resolution label
        val label =
            streams?.firstOrNull { entry: StreamEntry -> entry.isActive() }?.takeIf { it is NamedStreamEntry }?.let {
                "50i"
            }
        // When there is no active entry, or it is not a NamedStreamEntry, the label falls back to
        // resolution.
        if (label != null) {
            model.qualityLabelState.publish(label)
            return
        }
        // With no signal value recorded, the previous label is left as it is.
        playerCtrl.signalUpdates.recentValues().lastOrNull()?.let { signal ->
            model.qualityLabelState.publish(
                when {
                    // Examples: 3840×2160 = 8,294,400 gives 4K; 1920×1080 = 2,073,600 gives HD;
                    // 1280×720 = 921,600 is HD exactly at the bound; 720×576 = 414,720 gives an
                    // empty label.
                    signal.width * signal.height > 2211840 -> "4K"
                    signal.width * signal.height >= 921600 -> "HD"
                    else -> ""
                }
            )
        }
    }
}
