/*
 * Runs the player screen: it keeps the playback, interface, channel data and stream view models in
 * step and turns their offset values into view positions. In onCreate each view model's flows are
 * observed and their values forwarded into another view model, so the view models never call each
 * other directly. onViewCreated sends clicks, keys and focus changes back into those view models.
 * Three offsets move the top panel, the app bar and the bottom panel. On non-TV devices the cast
 * button follows the cast state only between onStart and onStop.
 */
package tv.zaltato.ui.main

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.core.view.doOnPreDraw
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import base.BaseFragment
import by.kirich1409.viewbindingdelegate.viewBinding
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastStateListener
import dagger.hilt.android.AndroidEntryPoint
import decoration.RowDecoration
import epg.ArchiveStatus
import epg.EpgEntry
import extensions.observe
import util.ColorBlend.withAlpha
import rowlayout.FocusGravity
import images.ImageManager
import java.util.concurrent.Executors
import javax.inject.Inject
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import metadata.RowMeta
import metadata.RowMeta as RowMetaRepository
import navigation.BundleDirections
import network.NetworkManager
import player.PlayerControl2 as PlayerController
import adapter.RowAdapter
import settings.Settings
import settings.UserSettings
import streams.StreamsContract
import streams.StreamsProvider
import tv.zaltato.android.R
import tv.zaltato.ui.databinding.MainPlayerFragmentBinding
import user.User as UserInfo
import utils.dp as dpToPx
import utils.isTV
import utils.navigateSafe

@AndroidEntryPoint
class MainPlayerFragment : BaseFragment(R.layout.main_player_fragment),
    StreamsProvider {

    val binding by viewBinding(MainPlayerFragmentBinding::bind)

    private val playerViewModel: MainPlayerModel by viewModels()
    private val interfaceViewModel: MainPlayerInterfaceModel by viewModels()
    private val ottDataViewModel: MainPlayerOttDataModel by viewModels()
    private val streamsViewModel: StreamsModel by viewModels()
    @Inject lateinit var settings: Settings
    @Inject lateinit var user: UserInfo
    @Inject lateinit var networkManager: NetworkManager
    @Inject lateinit var meta: RowMeta
    @Inject lateinit var imageManager: ImageManager

    var loaded = false
    /**
     * Read in onViewCreated from the row's background when that is a ColorDrawable. While it is
     * null, applyLayoutOffset leaves the row background alone.
     */
    private var backgroundColor: Int? = null

    /**
     * Held as one instance so that onStop removes the same listener object that onStart added.
     */
    private val castStateListener = CastStateListener { state -> updateCastButton(state) }
    /**
     * Set only when the shared cast context arrives while the fragment is started, and cleared in
     * onStop.
     */
    private var castContext: CastContext? = null
    /**
     * Runs the work behind CastContext.getSharedInstance and is shut down in onDestroy.
     */
    private val castExecutor = Executors.newSingleThreadExecutor()

    /**
     * The bundle carries the chosen entry, its channel, the start position and the ids of every
     * archived EPG entry in the current rows, in row order. For example, rows [A archived, B live,
     * C archived] give [A.id, C.id]. Items that are not EpgEntry are dropped.
     */
    fun openMediaPlayer(entry: EpgEntry, startPosition: Int) {
        val navController = findNavController()
        val bundle = Bundle()
        bundle.putLong("player_zaltato_epg_id", entry.id)
        bundle.putLong("player_zaltato_channel_id", entry.channelId)
        bundle.putInt("player_data_start_position", startPosition)
        // Only entries that have an archive can be played back from the list
        val epgIds = ottDataViewModel.rows.value.items
            .filterIsInstance<EpgEntry>()
            .filter { it.status is ArchiveStatus }
            .map { it.id }
        bundle.putLongArray("player_zaltato_epg_list", epgIds.toLongArray())
        navController.navigateSafe(BundleDirections(R.id.to_media_player, bundle))
    }

    /**
     * Seeks back by the time that has passed since the given wall-clock time. For example, a
     * position of 600000 and a time 30000 ms ago gives a seek to 570000. A time in the future
     * gives a negative elapsed value and seeks forward. Both player and controller must be
     * PlayerController, or the cast throws.
     */
    fun seekToTime(time: Long) {
        val model = playerViewModel
        val state = (model.player as PlayerController).state()
        val elapsed = System.currentTimeMillis() - time
        (model.controller as PlayerController).seekTo(state.position - elapsed)
    }

    /**
     * Below 1 the app bar slides up by (1 - offset) of its height, and at 1 or above it rests at
     * 0. With height 100 and offset 0.25 it moves to -75. The streams button follows the footer
     * only when there are no streams; otherwise applyHeaderOffset places it.
     */
    fun applyFooterOffset(offset: Float) {
        binding.appBar.root.translationY =
            if (offset < 1f) binding.appBar.root.height * -(1 - offset) else 0f
        if (ottDataViewModel.streamsCount <= 0) {
            binding.btnStreams.translationY =
                if (offset < 1f) binding.btnStreams.height * -(1 - offset) else 0f
        }
    }

    /**
     * Checks for a view first because this runs from the cast listener as well as during view
     * setup, and binding needs a view.
     */
    fun updateCastButton(state: Int) {
        if (view != null) {
            // 1 is CastState.NO_DEVICES_AVAILABLE
            binding.appBar.mediaRouteButton.visibility = if (state == 1) View.GONE else View.VISIBLE
        }
    }

    /**
     * Offset 1 puts the top panel at 0 and offset 0 lifts it by its full height. With height 80
     * and offset 0.5 it moves to -40. No clamping is done. When streams exist, the streams button
     * is pushed down by the same share of the panel height.
     */
    fun applyHeaderOffset(offset: Float) {
        binding.topPanel.root.translationY = (1 - offset) * -binding.topPanel.root.height
        if (ottDataViewModel.streamsCount > 0) {
            binding.btnStreams.translationY = binding.topPanel.root.height * offset
        }
    }

    // Moves the bottom panel through its stages: 0..1 controls, 1..2 controls row, 2..3 content row
    fun applyLayoutOffset(offset: Float) {
        // Works in pixels: 48dp becomes the spacing between the stages, or 0 when the fragment has
        // no context.
        val margin = context?.dpToPx(48) ?: 0
        val panel = binding.bottomPanel
        // An offset above 3 matches no stage, so the panel stays at 0, its laid-out place.
        var translation = 0f
        if (offset <= 1f) {
            backgroundColor?.let { binding.row.setBackgroundColor(withAlpha(0f, it)) }
            // With panel height 1000 and controls.top 600, offset 0 gives 1000 (panel hidden
            // below) and offset 1 gives 400. The stages meet, so there is no jump at the
            // boundaries.
            translation = binding.bottomPanel.height - binding.controls.top * offset
        } else if (offset <= 2f) {
            backgroundColor?.let { binding.row.setBackgroundColor(withAlpha(0f, it)) }
            // With controls height 200 and margin 96, offset 1 gives 400 and offset 2 gives 104.
            translation = binding.bottomPanel.height - binding.controls.top -
                (offset - 1) * (binding.controls.height + margin)
        } else if (offset <= 3f) {
            // The row background fades in from alpha 0 to 1 across this stage.
            backgroundColor?.let { binding.row.setBackgroundColor(withAlpha(offset - 2, it)) }
            // At offset 2 this gives 1000 - 696 - 200 = 104, the same value the previous stage
            // ends on. It then rises by rowsPanel.height - margin up to offset 3.
            translation = binding.bottomPanel.height - (binding.controls.top + margin) - binding.controls.height -
                (offset - 2) * (binding.rowsPanel.height - margin)
        }
        panel.translationY = translation
        val x = binding.controls.x
        // The bottom line for the rewind and forward labels is the root height, less the margin,
        // less the gap below btnRewind inside the controls. Each label is placed with its bottom
        // on that line.
        val labelsBottom = binding.root.height.toFloat() - margin -
            (binding.controls.height - binding.btnRewind.bottom)
        // Labels are fully visible at offset 0, fade out by offset 1 and stay hidden after that.
        val alpha = 1 - (if (offset < 1f) offset else 1f)
        // Button x values are relative to the controls, so adding controls.x gives their position
        // in the root.
        binding.rewindLabel.x = binding.btnRewind.x + x
        binding.forwardLabel.x = binding.btnForward.x + x
        binding.rewindLabel.y = labelsBottom - binding.rewindLabel.height
        binding.forwardLabel.y = labelsBottom - binding.forwardLabel.height
        binding.rewindLabel.alpha = alpha
        binding.forwardLabel.alpha = alpha
    }

    /**
     * Turns the interface's auto-hide back on.
     */
    override fun restoreAutoHide() {
        interfaceViewModel.setAutoHide(true)
    }

    /**
     * Hands the streams view model out as the StreamsContract for this provider.
     */
    override fun streams(): StreamsContract {
        return streamsViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tied to this fragment's lifecycle and enabled from the start, so every back press goes
        // to the interface view model while the fragment is active.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                interfaceViewModel.onBackPressed()
            }
        })

        (settings as UserSettings).changes.onEach {
            interfaceViewModel.applySettings(it)
        }.observe(this)

        streamsViewModel.selected.onEach {
            playerViewModel.selectStream(it)
        }.observe(this)

        (meta as RowMetaRepository).changes.onEach {
            ottDataViewModel.updateMeta(it)
        }.observe(this)

        interfaceViewModel.layoutOffset.onEach {
            applyLayoutOffset(it)
        }.observe(this)

        playerViewModel.playbackState.onEach {
            interfaceViewModel.onPlaybackState(it)
        }.observe(this)

        playerViewModel.errors.onEach {
            interfaceViewModel.showError(it)
        }.observe(this)

        playerViewModel.position.onEach {
            ottDataViewModel.updatePosition(it)
        }.observe(this)

        playerViewModel.tracks.onEach {
            interfaceViewModel.updateTracks(it)
        }.observe(this)

        playerViewModel.pipRequests.onEach {
            requireActivity().enterPictureInPictureMode()
        }.observe(this)

        // Each channel emission starts playback of that channel.
        ottDataViewModel.channel.onEach {
            playerViewModel.play(it)
        }.observe(this)

        ottDataViewModel.epg.onEach {
            playerViewModel.updateEpg(it)
        }.observe(this)

        // Depends on the RowAdapter installed in onViewCreated.
        ottDataViewModel.rows.onEach {
            (binding.row.adapter as RowAdapter).submitList(it.items)
        }.observe(this)

        playerViewModel.events.onEach {
            ottDataViewModel.onPlayerEvent(it)
        }.observe(this)

        interfaceViewModel.topOffset.onEach {
            applyHeaderOffset(it)
        }.observe(this)

        interfaceViewModel.footerOffset.onEach {
            applyFooterOffset(it)
        }.observe(this)

        interfaceViewModel.hintVisible.onEach {
            ottDataViewModel.workStateHint(it)
        }.observe(this)

        interfaceViewModel.visible.onEach {
            if (it) binding.appBar.btnQuick.requestFocus()
        }.observe(this)

        ottDataViewModel.logo.onEach {
            interfaceViewModel.updateLogo(it)
        }.observe(this)

        // Every current-program emission is written to history.
        ottDataViewModel.currentProgram.onEach {
            ottDataViewModel.insertHistoryEpg(it)
        }.observe(this)

        ottDataViewModel.archive.onEach {
            interfaceViewModel.updateArchive(it)
        }.observe(this)

        // Program tracking is collected only while the fragment is at least STARTED. Collection
        // restarts each time it returns to that state, unlike the observe calls above.
        val programTracking = ottDataViewModel.currentProgram.onEach {
            ottDataViewModel.workProgramTracking(it)
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                programTracking.collect()
            }
        }

        ottDataViewModel.streams.onEach {
            streamsViewModel.workStreams(it)
        }.observe(this)

        // Any profile emission reloads the channel data.
        val onProfileChanged = { ottDataViewModel.reload() }
        user.profile.onEach {
            onProfileChanged()
        }.observe(this)
    }

    override fun onDestroy() {
        // Stops the executor passed to CastContext.getSharedInstance.
        castExecutor.shutdown()
        super.onDestroy()
    }

    override fun onResume() {
        // Applies the current offsets at once, so the views match the state without waiting for a
        // new emission.
        applyLayoutOffset(interfaceViewModel.layoutOffset.value)
        applyFooterOffset(interfaceViewModel.footerOffset.value)
        applyHeaderOffset(interfaceViewModel.topOffset.value)
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        // User interaction is reported only between onStart and onStop.
        binding.root.setInterfaceLayoutListener {
            interfaceViewModel.onUserInteraction()
        }

        // Cast is set up only on non-TV devices.
        if (!requireContext().isTV()) {
            CastContext.getSharedInstance(requireContext(), castExecutor)
                .addOnSuccessListener { context ->
                    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@addOnSuccessListener
                    castContext = context
                    context.addCastStateListener(castStateListener)
                    updateCastButton(context.castState)
                }
        }
    }

    override fun onStop() {
        // Undoes onStart in reverse: it drops the interaction listener, then detaches and forgets
        // the cast context.
        binding.root.setInterfaceLayoutListener(null)
        castContext?.removeCastStateListener(castStateListener)
        castContext = null
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.apply {
            binding.root.isFocusable = true
            // The focusable root receives key events, and the interface view model's result
            // decides whether each key is consumed.
            binding.root.setOnKeyListener { _, keyCode, event ->
                interfaceViewModel.onKey(keyCode, event)
            }

            backgroundColor = binding.row.background.run {
                if (this != null && this is ColorDrawable) this.color
                else null
            }

            if (!requireContext().isTV()) {
                CastButtonFactory.setUpMediaRouteButton(requireContext(), binding.appBar.mediaRouteButton)
                castContext?.let { updateCastButton(it.castState) }
            }

            val root = binding.root
            // Heights are zero before layout, so the first offset is applied only once sizes are
            // measured.
            root.doOnPreDraw {
                applyLayoutOffset(interfaceViewModel.layoutOffset.value)
            }
            binding.btnStreams.run {
                setOnClickListener {
                    // Toggles the hint; a null state counts as off and turns it on.
                    when (ottDataViewModel.stateHint.value) {
                        true -> ottDataViewModel.workStateHint(false)
                        else -> ottDataViewModel.workStateHint(true)
                    }
                }
                // Returns true so the long press is consumed and no click follows.
                setOnLongClickListener {
                    streamsViewModel.showAll()
                    true
                }
            }
            binding.appBar.btnPiP.run {
                // When pipAction is empty the button is hidden and gets no click handler.
                visibility = if ((settings as UserSettings).pipAction.value.isEmpty()) View.GONE else View.VISIBLE
                if ((settings as UserSettings).pipAction.value.isNotEmpty()) {
                    setOnClickListener {
                        playerViewModel.enterPip()
                    }
                }
            }
            binding.appBar.btnSettings.setOnClickListener {
                interfaceViewModel.openSettings()
            }
            binding.appBar.btnRecords.setOnClickListener {
                interfaceViewModel.openRecords()
            }
            binding.appBar.timeView.setOnClickListener {
                interfaceViewModel.openTime()
            }
            binding.appBar.btnQuick.setOnClickListener {
                interfaceViewModel.openQuickMenu()
            }
            binding.root.setOnClickListener {
                interfaceViewModel.workVisibility(true)
            }
            binding.btnArchive.setOnClickListener {
                ottDataViewModel.openArchive()
            }
            binding.btnMenu.setOnClickListener {
                interfaceViewModel.openMenu()
            }
            binding.btnInfo.setOnClickListener {
                interfaceViewModel.openInfo()
            }
            binding.btnPlay.setOnClickListener {
                playerViewModel.pausePlay()
            }
            binding.btnPrevious.setOnClickListener {
                ottDataViewModel.previousChannel()
            }
            binding.btnNext.setOnClickListener {
                ottDataViewModel.nextChannel()
            }
            binding.btnForward.apply {
                // Forward and rewind repeat while held.
                setUseRepeatClick(true)
                setOnClickListener {
                    playerViewModel.seekForward()
                }
            }
            binding.btnRewind.setUseRepeatClick(true)
            binding.btnRewind.setOnClickListener {
                playerViewModel.seekBackward()
            }
            binding.btnLive.run {
                setOnClickListener {
                    playerViewModel.goLive()
                }
                // Live is clickable but skipped by focus navigation.
                isFocusable = false
            }
            binding.playerControls.run {
                // Focus entering or leaving the controls shows or hides the interface.
                onFocusChangeListener = View.OnFocusChangeListener { _, focused ->
                    interfaceViewModel.workVisibility(focused)
                }

                setListener(object : PlayerListener {
                    override fun onControllerPrefsClicked() {
                        interfaceViewModel.openSettings()
                    }
                })
            }

            binding.btnClose.setOnClickListener {
                playerViewModel.stopPlay()
            }
            binding.seekBar.setOnProgressChange { time ->
                seekToTime(time)
            }

            binding.row.run {
                // The EPG offset setting is read once here, so later changes to it do not reach
                // this adapter.
                adapter = RowAdapter(
                    (settings as UserSettings).epgOffset.value.get(),
                    this@MainPlayerFragment.lifecycleScope,
                    imageManager,
                    networkManager,
                )

                setFocusGravity(FocusGravity.CENTER)

                addItemDecoration(RowDecoration())

                setOnFocus {
                    interfaceViewModel.workVisibility(true)
                }
                setOnClickListener {
                    interfaceViewModel.workVisibility(true)
                }
            }

            // Restores focus by target: 0 the root, 1 archive or quick menu depending on
            // archiveFocus, 2 play, 3 the row. Any other value leaves focus unchanged.
            when (interfaceViewModel.focusTarget) {
                0 -> binding.root.requestFocus()
                1 -> {
                    if (interfaceViewModel.archiveFocus) {
                        binding.btnArchive.requestFocus()
                    } else {
                        binding.appBar.btnQuick.requestFocus()
                    }
                }
                2 -> binding.btnPlay.requestFocus()
                3 -> binding.row.requestFocus()
                else -> {}
            }
        }
    }
}
