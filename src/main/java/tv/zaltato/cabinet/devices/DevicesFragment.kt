/*
 * Drives a devices screen made up of a device row, a favorites row, a poster, a tuner panel and
 * schedule controls (weekday buttons, broadcast time and power states). onCreate builds the list
 * adapter and subscribes to the view model's flows, mapping each value onto one view property.
 * Collection runs only while the lifecycle is at least STARTED, which comes after onViewCreated,
 * so the binding exists when the flows emit. onViewCreated routes clicks and listener events back
 * into view-model calls. The companion's extensions shift the tuner, devices row and bnsl by
 * backgroundAnimationFraction, and show or clear the poster image.
 */
package tv.zaltato.cabinet.devices

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.core.view.doOnPreDraw
import androidx.core.view.isVisible
import androidx.core.view.MarginLayoutParamsCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.load.Option
import by.kirich1409.viewbindingdelegate.viewBinding
import devices.CheckboxDrawable
import devices.DeviceItemDecoration
import devices.DevicePoster
import devices.DevicePosterDrawable
import devices.DevicesAdapter
import devices.DevicesBaseFragment
import devices.DevicesItemAnimator
import devices.DhcpOnTabSelectedListener
import devices.InterfaceLayoutListener
import favorites.FavoritesAdapter
import images.ImageManager
import images.ImageParameter
import java.text.DateFormatSymbols
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import listener.OnEnterCodeListener
import listeners.DevicesListener
import rowlayout.FocusGravity
import rowlayout.Orientation
import listener.ValueListener
import screens.Screen
import settings.Settings
import settings.SettingsImpl
import tv.zaltato.android.R
import tv.zaltato.cabinet.databinding.CabinetDevicesBinding
import util.colorFromAttr

class DevicesFragment : DevicesBaseFragment(R.layout.cabinet_devices, 0), Screen, DevicesListener {

    @Inject
    lateinit var imageManager: ImageManager
    @Inject
    lateinit var settings: Settings

    /**
     * This is created in onCreate, after injection, and is then shared by the visibleDeviceIds and
     * currentDeviceId collectors and the devices row.
     */
    private lateinit var devicesAdapter: DevicesAdapter

    private val binding by viewBinding(CabinetDevicesBinding::bind)

    val viewModel by viewModels<DevicesModel>()

    /**
     * Keeping a single lambda instance means imageManager.load and imageManager.clear are handed
     * the same target object.
     */
    private val posterTarget: (Drawable?) -> Unit = { binding.poster.setImageDrawable(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The injected Settings must be a SettingsImpl here, and the cast throws otherwise. The
        // same cast is repeated when poster URLs are built.
        devicesAdapter = DevicesAdapter(
            imageManager,
            (settings as SettingsImpl).config.images.urlTemplate,
            lifecycleScope
        )

        viewModel.visibleDeviceIds.onEach { devicesAdapter.submitList(it) }.flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
        viewModel.backgroundAnimationFraction.onEach { updatePosterLayout() }.flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
        viewModel.imageLoading.onEach { updatePosterImage(it) }.flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
        viewModel.backgroundId.onEach { binding.tuner.isVisible = it != null }.flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
        viewModel.currentDeviceId.onEach { devicesAdapter.selectedId = it }.flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
        viewModel.posterId.onEach { updatePosterImage(it != null) }.flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
        viewModel.videoId.onEach { binding.restartSignal.isEnabled = it != null }.flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
        viewModel.audioTrack.onEach { binding.sound.isChecked = it }.flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
        viewModel.subtitles.onEach { binding.broadcastTime.isVisible = it }.flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
        viewModel.activeEntry.onEach { binding.dhcp.isVisible = it != null }.flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
        // Buttons are indexed from 0 in layout order, and a button is checked exactly when its
        // index appears in the emitted workdays.
        viewModel.workdays.onEach { workdays ->
            binding.days.children.forEachIndexed { index, view -> (view as DayButton).checked = index in workdays }
        }.flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
        viewModel.devicesFlow.onEach { binding.favorites.isVisible = it.isNotEmpty() }.flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.run {
            // Widths are zero until layout, so the first placement waits for the pre-draw pass.
            // Later placements come from the fraction flow and the item animator.
            root.doOnPreDraw { updatePosterLayout() }
            root.interfaceLayoutListener = InterfaceLayoutListener(this@DevicesFragment)

            root.setOnClickListener {
                viewModel.touchUi()
            }

            root.isFocusable = false

            sound.buttonDrawable = CheckboxDrawable(requireContext())

            dhcp.addOnTabSelectedListener(DhcpOnTabSelectedListener(this@DevicesFragment))

            // Start only acts while stopped and a poster click only acts while started, so
            // repeated clicks do not start or stop twice.
            start.setOnClickListener {
                if (!viewModel.isStarted) {
                    viewModel.start()
                }
            }
            poster.setOnClickListener {
                if (viewModel.isStarted) {
                    viewModel.stop()
                }
            }
            reboot.setOnClickListener {  }

            restartSignal.setOnClickListener { viewModel.discoverSources() }

            val shortWeekdays = DateFormatSymbols().shortWeekdays
            // Weekday names start with Sunday at index 1, the buttons start with Monday
            days.children.forEachIndexed { index, dayView ->
                val button = dayView as DayButton
                // Index 0 reads shortWeekdays[2] (Monday) and index 6 reads shortWeekdays[1]
                // (Sunday). The first letter is title-cased for locales whose short names are
                // lowercase.
                button.text = shortWeekdays[if (index < 6) index + 2 else 1].replaceFirstChar {
                    if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
                }
                // The toggle passes the button's position, which is the same index the workdays
                // collector checks.
                dayView.setOnClickListener { viewModel.toggleWorkday(index) }
            }

            broadcastTime.onOpen = OnEnterCodeListener { viewModel.openTimePicker() }
            broadcastTime.onChange = ValueListener { from, to -> viewModel.updateTimePicker(from, to) }
            turnSchedule.setOnClickListener { viewModel.turnSchedule() }

            turnSchedulePowerStates.setOnCheckedChangeListener { _, checkedId ->
                viewModel.updatePowerState(checkedId)
            }

            favorites.setup(Orientation.HORIZONTAL, true, null)
            favorites.setFocusGravity(FocusGravity.BEGINNING)
            favorites.adapter = FavoritesAdapter()

            devices.setup(Orientation.HORIZONTAL, true, null)
            devices.setFocusGravity(FocusGravity.BEGINNING)
            devices.adapter = devicesAdapter
            devices.addItemDecoration(DeviceItemDecoration(0))
            devices.setOnClickListener { viewModel.openDevices() }
            // The animator calls back into updatePosterLayout so that the poster-related offsets
            // follow item animations.
            devices.itemAnimator = DevicesItemAnimator(root, poster) { updatePosterLayout() }
            devices.focusDrawable = null
        }
    }

    override fun onInputClosed() {
        // The flag is written only on a change from false to true.
        with(viewModel.inputClosed) { if (!value) value = true }
    }

    /**
     * Renaming happens only when the entered text differs from the selected entry's current name,
     * and the entry is pushed to the model after the change is registered.
     */
    override fun onTextEntered(text: String) {
        val model = viewModel
        val entry = model.selectedDevice()
        if (entry != null) {
            val name = entry.name
            if (name.value != text) {
                name.change(text) { model.rename(entry, text) }
                model.update(entry)
            }
        }
    }

    override fun onTextChanged(text: String) {}

    override fun onInputShown() {}

    /**
     * On success the selected entry's pin timeout is restarted with an action that unlocks it, and
     * the entry is updated. The verification result is returned either way.
     */
    suspend fun checkPin(code: String): Boolean {
        val verified = viewModel.verifyPin(code)
        if (verified) {
            val model = viewModel
            val entry = model.selectedDevice()
            if (entry != null) {
                entry.pinTimeout.restart { model.unlock(entry) }
                model.update(entry)
            }
        }
        return verified
    }

    companion object {
        /**
         * The horizontal offset scales the free width left beside the poster. Example: fraction
         * 0.5, frame 1000, poster 300 and start margin 40 give 0.5 × (1000 − 300 − 60) = 320, so
         * the devices row sits at −680. With a tuner 100 tall the vertical offset is 50, so the
         * tuner moves from −100 at fraction 0 to 0 at fraction 1.
         */
        private fun DevicesFragment.updatePosterLayout() = binding.run {
            val layoutParams = poster.layoutParams
            val posterBaseHorizontalOffset = viewModel.backgroundAnimationFraction.value * (frame.width - poster.width -
                    (if (layoutParams is ViewGroup.MarginLayoutParams) MarginLayoutParamsCompat.getMarginStart(layoutParams) else 0) * 1.5f)
            val posterVerticalOffset = viewModel.backgroundAnimationFraction.value * tuner.height
            tuner.translationY = posterVerticalOffset - tuner.height

            devices.translationX = frame.width * -1f + posterBaseHorizontalOffset
            devices.translationY = poster.top + posterVerticalOffset
            bnsl.translationX = posterBaseHorizontalOffset
            bnsl.translationY = posterVerticalOffset
        }

        private fun DevicesFragment.updatePosterImage(show: Boolean) {
            if (show) {
                val model = viewModel
                // The poster is built only when the selected id matches a loaded entry; otherwise
                // nothing is drawn or loaded.
                val devicePoster = model.selectedDeviceId?.let { id ->
                    model.entries.firstOrNull { it.id == id }?.let { entry ->
                        DevicePoster(entry, model.posters[entry.id])
                    }
                }

                if (devicePoster != null) {
                    // A placeholder drawable is shown at once while the image loads into
                    // posterTarget.
                    binding.poster.setImageDrawable(DevicePosterDrawable(requireContext(), devicePoster))

                    imageManager.load(
                        binding.poster.context,
                        posterTarget,
                        (settings as SettingsImpl).config.images.urlTemplate.format(devicePoster.imageKey),
                        ImageParameter(
                            Option.memory("color_replace"),
                            "[[\"#263238\", \"" +
                                    String.format("#%06X", binding.root.context.colorFromAttr(R.attr.themeBg900) and 0xffffff) +
                                    "\"],[\"#37474F\", \"" +
                                    String.format("#%06X", binding.root.context.colorFromAttr(R.attr.themeBg800) and 0xffffff) +
                                    "\"]]"
                        )
                    )
                }
            } else {
                // Clearing with the shared target before emptying the view keeps a load that is
                // still pending from setting the image afterwards.
                imageManager.clear(binding.poster.context, posterTarget)

                binding.poster.setImageDrawable(null)
            }
        }
    }
}
