/*
 * Runs a media player screen: it picks a data model from the launch arguments, feeds that model's
 * flows into playback, stream and seek-bar state, and positions the controls from an interface
 * animation progress value. The data model must be chosen in onCreate before any of its flows are
 * collected, and a bundle that matches no known key throws. The layout helper runs whenever the
 * animation value changes, before the first draw, and when the root or the settings panel changes
 * bounds. When the fragment stops, it saves the player's current track and position through the
 * data model.
 */
package tv.zaltato.media_player

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View

import androidx.activity.OnBackPressedCallback
import androidx.core.view.doOnPreDraw
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.lifecycleScope

import common.SpacingDecoration as SpaceItemDecoration

import by.kirich1409.viewbindingdelegate.viewBinding

import dagger.hilt.android.AndroidEntryPoint

import mediaplayer.AudioDataModel
import mediaplayer.EpgDataModel
import mediaplayer.FilesDataModel
import mediaplayer.LearnDataModel
import mediaplayer.PlayerDataModel
import mediaplayer.UrlDataModel

import settings.Settings
import settings.SettingsImpl

import images.ImageManager

import javax.inject.Inject

import network.NetworkManager

import kotlinx.coroutines.flow.onEach

import androidx.core.graphics.ColorUtils
import extensions.observe as launchIn
import android.util.Log

import tv.zaltato.media_player.FragmentMarker
import streams.StreamProvider

import adapter.RowAdapter

import tv.zaltato.android.R
import tv.zaltato.media_player.data.MediaPlayerModel
import tv.zaltato.media_player.data.PlayerInterfaceModel
import tv.zaltato.media_player.data.StreamModel
import tv.zaltato.media_player.databinding.MediaPlayerFragmentBinding

import images.blur
import utils.dp as dpToPx

import player.PlayerControl2 as PlayerController

import base.BaseFragment as NavFragment

@AndroidEntryPoint
class MediaPlayerFragment : NavFragment(R.layout.media_player_fragment, 11), FragmentMarker {
    companion object {
        // Positions the controls panel, the row and the seek hints for the current interface animation progress.
        private fun MediaPlayerFragment.updateLayout() {
            val dataModel = dataModel
            // Uses 64 dp of bottom margin only when the data model reports a bottom offset, and 0
            // while the fragment has no context.
            val marginBottom = if (dataModel.hasBottomOffset()) context?.dpToPx(64) ?: 0 else 0
            // A progress value p in 0..1 gives 1 - p, so 0.25 gives 0.75, and any value above 1
            // gives 0. The final 1f branch is reached only for NaN, which fails both comparisons.
            val alphaRatio = playerInterfaceModel.alphaFlow.value.let {
                if (it <= 1f) 1f - it else if (it > 1f) 0f else 1f
            }
            // Stays at 1 up to p = 1 and then falls, so 1.25 gives 0.75 and 2 gives 0.
            val visibilityRatio = playerInterfaceModel.alphaFlow.value.let {
                if (it > 1f) 1f - (it - 1f) else 1f
            }
            val rowHeight = (binding.rowHeader.height + binding.row.height)
            val reductionSize = (rowHeight - marginBottom) * visibilityRatio
            // The blur lift applies only in auto-hide mode while the second phase (p > 1) has not
            // started.
            val blurSize = if (playerInterfaceModel.autoHide && !(visibilityRatio < 1f))
                alphaRatio * binding.touchController.bottom else 0f
            // With a controls panel 300 px high, a row 100 px high and no margin, p = 0 gives 200
            // + 100 = 300, p = 1 gives 0 + 100 = 100, and p = 2 gives 0.
            var translationY = ((binding.controlsPanel.height - rowHeight) + marginBottom) * alphaRatio + reductionSize
            if (blurSize > 0f) {
                translationY -= blurSize
            }
            binding.controlsPanel.translationY = translationY

            // The row darkens toward black as visibilityRatio drops; nothing is blended when the
            // original background was not a plain color.
            originalBackgroundColor?.let { baseColor ->
                binding.row.setBackgroundColor(ColorUtils.blendARGB(baseColor, android.graphics.Color.BLACK, 1f - visibilityRatio))
            }

            // This reads controlsPanel.y, which already includes the translation set above, so the
            // settings panel sits flush on top of the panel's new position.
            binding.settingsPanel.y = binding.controlsPanel.y - binding.settingsPanel.height

            // This is the bottom edge of the forward seek button in root coordinates; both hints
            // are placed so that their bottoms align with it.
            val rightButtonsTop = (binding.root.height - (binding.controlsPanel.height - rowHeight) + binding.buttonsContainer.top) + binding.seekForwardButton.bottom
            binding.seekForwardHint.y = (rightButtonsTop - binding.seekForwardHint.height).toFloat()
            binding.seekBackHint.y = (rightButtonsTop - binding.seekBackHint.height).toFloat()
            // Centers each hint horizontally over its own seek button.
            binding.seekForwardHint.x = binding.buttonsContainer.x + binding.seekForwardButton.x + binding.seekForwardButton.width / 2 - binding.seekForwardHint.width / 2
            binding.seekBackHint.x = binding.buttonsContainer.x + binding.seekBackButton.x + binding.seekBackButton.width / 2 - binding.seekBackHint.width / 2

            binding.seekForwardHint.alpha = alphaRatio
            binding.seekBackHint.alpha = alphaRatio
            binding.visualizer.y = binding.controlsPanel.y - binding.visualizer.height
        }
    }

    @Inject
    lateinit var networkManager: NetworkManager

    @Inject
    lateinit var imageManager: ImageManager

    @Inject
    lateinit var settings: Settings

    private val playerInterfaceModel: PlayerInterfaceModel by viewModels()
    private val mediaPlayerModel: MediaPlayerModel by viewModels()
    private val streamModel: StreamModel by viewModels()

    /**
     * Assigned once in onCreate to the model type that matches the argument keys.
     */
    private lateinit var dataModel: PlayerDataModel

    private lateinit var rowAdapter: RowAdapter

    /**
     * Captured in onViewCreated; it stays null when the row background is not a ColorDrawable,
     * which turns off the darkening in the layout helper.
     */
    private var originalBackgroundColor: Int? = null

    private val binding by viewBinding(MediaPlayerFragmentBinding::bind)

    /**
     * Shows whether the first reveal of the row has already moved focus to the forward seek
     * button; forward-seek clicks clear it and row clicks set it.
     */
    private var isInitialized = false

    /**
     * Does nothing without a view. It blurs an immutable ARGB_8888 copy of the bitmap with radius
     * 25, and a null bitmap gives a transparent background.
     */
    fun setBlurredBackground(bitmap: Bitmap?) {
        if (view != null) {
            binding.root.background = if (bitmap != null) {
                val resources = binding.root.resources
                val copy = bitmap.copy(Bitmap.Config.ARGB_8888, false)
                val context = binding.audioPanel.context
                BitmapDrawable(resources, blur(25f, context, copy))
            } else {
                ColorDrawable(0)
            }
        }
    }

    override fun showControls() {
        playerInterfaceModel.setControlsVisible(true)
    }

    override fun getStreamProvider(): StreamProvider = streamModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d("MediaPlayerFragment", "MEDIA PLAYER $arguments")

        // The cast throws ClassCastException if the injected Settings is another implementation.
        rowAdapter = RowAdapter((settings as SettingsImpl).player.rowDelay.get(), lifecycleScope, imageManager, networkManager)

        // The callback disables itself and then re-dispatches, so one back press goes to the next
        // handler instead of looping. It is tied to the fragment's lifecycle.
        activity?.onBackPressedDispatcher?.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                }
            }
        )

        // Keys are checked in order and the first match wins, so a bundle that has both a learn id
        // and audio data yields LearnDataModel. The EPG case needs both of its keys, and no
        // arguments or no matching key throws.
        dataModel = arguments?.let { bundle ->
            when {
                bundle.containsKey("player_zaltato_epg_id") &&
                        bundle.containsKey("player_zaltato_channel_id") -> {
                    // The factory receives the bundle as default arguments, so the model's saved
                    // state starts from the launch arguments.
                    viewModels<EpgDataModel>(factoryProducer = {
                        SavedStateViewModelFactory(requireActivity().application, this, bundle)
                    }).value
                }

                bundle.containsKey("player_learn_id") -> {
                    viewModels<LearnDataModel>(factoryProducer = {
                        SavedStateViewModelFactory(requireActivity().application, this, bundle)
                    }).value
                }

                // Audio playback switches the interface into auto-hide mode once, with fade target
                // 1 and the controls hidden; later creations skip this because autoHide is already
                // set.
                bundle.containsKey("player_data_audio") -> {
                    val model = playerInterfaceModel
                    if (!model.autoHide) {
                        model.setFadeTarget(1)
                        model.autoHide = true
                        model.setControlsVisible(false)
                    }
                    viewModels<AudioDataModel>(factoryProducer = {
                        SavedStateViewModelFactory(requireActivity().application, this, bundle)
                    }).value
                }

                bundle.containsKey("player_data_url") -> {
                    viewModels<UrlDataModel>(factoryProducer = {
                        SavedStateViewModelFactory(requireActivity().application, this, bundle)
                    }).value
                }

                bundle.containsKey("player_data_files") -> {
                    viewModels<FilesDataModel>(factoryProducer = {
                        SavedStateViewModelFactory(requireActivity().application, this, bundle)
                    }).value
                }

                else -> null
            }
        } ?: throw IllegalStateException()

        // Null row lists are skipped, so the adapter keeps its previous items.
        dataModel.rowItems.onEach {
            if (it != null) {
                rowAdapter.updateItems(it)
            }
        }.launchIn(this)

        dataModel.playRequest
            .onEach {
                mediaPlayerModel.play(it)
            }
            .launchIn(this)

        dataModel.currentMedia
            .onEach {
                mediaPlayerModel.setCurrentMedia(it)
            }
            .launchIn(this)

        mediaPlayerModel.bufferedProgress
            .onEach {
                binding.seekBar.setBufferedProgress(it)
            }
            .launchIn(this)

        mediaPlayerModel.duration
            .onEach { duration ->
                binding.seekBar.setDuration(duration)
            }
            .launchIn(this)

        mediaPlayerModel.currentProgress
            .onEach {
                binding.seekBar.setCurrentProgress(it)
            }
            .launchIn(this)

        mediaPlayerModel.isPlaying
            .onEach {
                binding.seekBar.setIsPlaying(it)
            }
            .launchIn(this)

        playerInterfaceModel.alphaFlow
            .onEach {
                updateLayout()
            }
            .launchIn(this)

        playerInterfaceModel.backgroundImage
            .onEach {
                setBlurredBackground(it)
            }
            .launchIn(this)

        dataModel.streams
            .onEach {
                // Null stream lists are ignored; any other list replaces the stream model's values
                // completely.
                it ?: return@onEach
                streamModel.clearAndSetValues(it)
            }
            .launchIn(this)

        dataModel.audioTrack
            .onEach {
                streamModel.setAudioTrack(it)
            }
            .launchIn(this)

        mediaPlayerModel.waveform
            .onEach {
                binding.visualizer.setWaveformData(it)
            }
            .launchIn(this)

        // Seek events from the player model are sent back into its own seekTo.
        mediaPlayerModel.seekEvents
            .onEach {
                mediaPlayerModel.seekTo(it)
            }
            .launchIn(this)

        dataModel.streamSource
            .onEach {
                streamModel.setSource(it)
            }
            .launchIn(this)

        // Held in the closure, so the seek bar resets to 0 only when the data source actually
        // changes. Equal re-emissions do nothing, and the first non-null value counts as a change.
        var lastSource: Any? = null
        dataModel.dataSource
            .onEach {
                if (it != lastSource) {
                    lastSource = it
                    binding.seekBar.setCurrentProgress(0)
                }
            }
            .launchIn(this)
    }

    override fun onStop() {
        // The cast throws if the player is not a PlayerController. Progress is saved before
        // super.onStop runs.
        val playerState = (mediaPlayerModel.player as PlayerController).state()

        dataModel.saveProgress(playerState.trackId, playerState.position)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.root.isFocusable = true

        val currentBackground = binding.row.background
        originalBackgroundColor = if (currentBackground is ColorDrawable) currentBackground.color
        else null

        // Re-runs the layout only when the root's bounds actually change, not on every layout
        // pass.
        binding.root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                updateLayout()
            }
        }

        // The visualizer and the audio panel appear only in auto-hide mode, and the stream
        // settings button appears only outside it.
        binding.visualizer.visibility = if (!playerInterfaceModel.autoHide) View.GONE else View.VISIBLE

        binding.touchController.setListener(object : MediaPlayerTouchControllerWrapper.Listener {
            override fun onToggleControlView() {
                // A hidden row becomes visible, taking focus to the forward seek button only on
                // the first reveal. A focused row hands focus to that button, and otherwise the
                // row is hidden.
                when {
                    binding.row.visibility == View.GONE -> {
                        binding.row.visibility = View.VISIBLE
                        if (!isInitialized) {
                            binding.seekForwardButton.requestFocus()
                            isInitialized = true
                        }
                    }

                    binding.row.hasFocus() -> binding.seekForwardButton.requestFocus()
                    else -> binding.row.visibility = View.GONE
                }
            }
        })

        binding.seekForwardButton.setUseRepeatClick(true)
        binding.seekBackButton.setUseRepeatClick(true)

        // Sets controls visibility to the opposite of controlsVisible, and clears isInitialized so
        // the next row reveal refocuses this button.
        binding.seekForwardButton.setOnClickListener {
            isInitialized = false
            playerInterfaceModel
                .let { it.controlsVisible.apply { it.setControlsVisible(!this) } }
        }

        binding.seekBackButton.setOnClickListener {
            binding.row.visibility = View.VISIBLE
            binding.row.requestFocus()
        }

        val root = binding.root
        // Runs once before the first draw, so the first positioning uses measured view sizes.
        root.doOnPreDraw { updateLayout() }
        // Focuses the forward seek button when it is hidden, fades the root when it already has
        // focus, and otherwise does nothing.
        binding.root.setOnClickListener {
            binding.seekForwardButton.apply {
                when {
                    !isVisible -> requestFocus()
                    isFocused -> binding.root.applyFade()
                }
            }
        }
        // The root asks the data model on each layout whether to reserve the bottom offset.
        binding.root.setInterfaceLayoutListener { dataModel.hasBottomOffset() }

        binding.volumeUpButton.setOnClickListener {
            streamModel.incrementVolume()
        }

        binding.volumeDownButton.setOnClickListener {
            streamModel.incrementVolume(isVolumeUp = false)
        }

        binding.nextStreamButton.setOnClickListener {
            streamModel.updateStream()
        }

        binding.seekBar.setOnProgressChange {
            mediaPlayerModel.seekTo(it)
        }

        binding.streamSettings.isVisible = !playerInterfaceModel.autoHide
        binding.audioPanel.isVisible = playerInterfaceModel.autoHide

        // Toggles the settings panel and moves focus into it only when it is being shown.
        binding.streamSettings.setOnClickListener {
            binding.settingsPanel.apply {
                if (visibility != View.VISIBLE) {
                    visibility = View.VISIBLE
                    binding.settingsPanel.requestFocus()
                } else {
                    visibility = View.GONE
                }
            }
        }

        rowAdapter.apply {
            binding.row.adapter = this
            // A row click marks the row as initialized and moves focus to the volume-up button.
            binding.row.setOnClickListener {
                isInitialized = true
                binding.volumeUpButton.requestFocus()
            }
            binding.row.addItemDecoration(SpaceItemDecoration(6))
            // Focus landing on the row makes the controls visible.
            binding.row.setOnFocus { playerInterfaceModel.setControlsVisible(true) }
        }

        // The settings panel's y depends on its own height, so any change to its bounds re-runs
        // the layout.
        binding.settingsPanel.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                updateLayout()
            }
        }
    }

    interface Callback
}
