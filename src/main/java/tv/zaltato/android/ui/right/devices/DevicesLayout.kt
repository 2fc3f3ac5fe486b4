/*
 * Binds one selected device's settings to a form: name, weekday mask, time range, enabled switch,
 * child mode and delete button. getData wires the listeners and LiveData observers once. Each user
 * edit is written back to the view model and saved, and the observers then push the values back
 * into the views. When ready turns true, the default device becomes the starter poster, the others
 * are appended, and postFunction runs. Usage statistics go into a lazily created StatView.
 * Deleting a device goes through a confirm dialog, an API delete, a key revoke and removal from
 * the device list.
 */
package tv.zaltato.android.ui.right.devices

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.view.children
import androidx.core.view.get
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import devices.DeviceCheckDrawable
import devices.DevicesApi
import devices.DevicesViewModel
import devices.NameView
import devices.PinView
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import forms.BaseFormLayout
import forms.PosterAdapter
import listener.OnEnterCodeListener
import poster.Poster
import listener.ValueListener
import stats.StatAdapter
import stats.StatDiff
import stats.StatView
import tv.zaltato.android.R
import tv.zaltato.android.internal.Auth
import tv.zaltato.android.utils.SwitchWithPreCheck
import tv.zaltato.cabinet.devices.DevicesSlider

@Keep
class DevicesLayout(context: Context) : BaseFormLayout<DevicesViewModel>(context) {

	override val dataResource = R.layout.ui_right_devices
	override val viewModelClass = DevicesViewModel::class.java
	override var poster: Poster = DevicesPoster(context)
	override val control: View?
		get() = findViewById(R.id.daysLayout)

	/**
	 * onChangeSelectedData casts every selected poster's data to this class, and onReady builds
	 * each poster item with one.
	 */
	data class PosterData(
		val device: DevicesApi.DevicesState,
		var bitmap: Bitmap? = null
	)

	/**
	 * Holds the current delete dialog so that a new dialog, onDetachedFromWindow and
	 * onDeleteDeviceConfirm can reach it.
	 */
	var dialog: AlertDialog? = null
	/**
	 * A non-null value subscribes onStatChanged to viewModel.stat, with this layout as owner. Null
	 * removes every stat observer owned by this layout.
	 */
	private var stat: StatView? = null
		set(value) {
			field = value
			if(value != null) {
				viewModel.stat.observe(this) {
					onStatChanged(it)
				}
			} else {
				viewModel.stat.removeObservers(this)
			}
		}

	init {
		initialize()
	}

	override fun focusSearch(focused: View, direction: Int): View? {
		// Moving focus up from the poster lands on the stat view when one exists.
		if(focused == poster && direction == FOCUS_UP && stat != null) {
			return stat
		}
		return super.focusSearch(focused, direction)
	}

	@SuppressLint("DefaultLocale")
	override fun getData(postFunction: () -> Unit) {
		val formatter = DateFormatSymbols()
		val days = formatter.shortWeekdays

		val name = findViewById<Button>(R.id.deviceNameButton).also { button ->
			button.setOnClickListener(this::onChangeName)
		}

		val deleteButton = findViewById<View>(R.id.deviceDeleteButton).also { button ->
			button.setOnClickListener {
				deleteDeviceDialog()
			}
		}

		val layout = findViewById<ViewGroup>(R.id.daysLayout).also { layout ->
			layout.children.forEachIndexed { dayIndex, _ ->
				val button = layout[dayIndex] as DayButton
				// Buttons start on Monday, shortWeekdays starts on Sunday at index 1
				val text = days[if(dayIndex < 6) dayIndex + 2 else 1]
				// Upper-cases the first character in the default locale, because some locales
				// return lowercase short names.
				button.text = text.replaceFirstChar {
					if(it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
				}
			}
		}

		val slider = findViewById<DevicesSlider>(R.id.deviceSlider).also { slider ->
			slider.onOpen = OnEnterCodeListener { fraction ->
				val deviceCheck = findViewById<View>(R.id.devicesChildCheck)
				// fraction is the open fraction. At 0 both views sit in place, at 1 they are shifted by
				// their full width and then made GONE.
				deviceCheck.translationX = -deviceCheck.width.toFloat() * fraction
				layout.translationX = -layout.width.toFloat() * fraction
				// Visibility is restored for any fraction below 1, so closing the slider brings
				// both views back. The checks skip redundant visibility writes.
				if(fraction < 1F) {
					if(deviceCheck.visibility != VISIBLE) deviceCheck.visibility = VISIBLE
					if(layout.visibility != VISIBLE) layout.visibility = VISIBLE
				} else {
					deviceCheck.visibility = GONE
					layout.visibility = GONE
				}
			}
		}

		// The child index is passed on as the bit position that onDayClick sets or clears.
		findViewById<ViewGroup>(R.id.daysLayout).also { layout ->
			layout.children.forEachIndexed { index, _ ->
				(layout[index] as DayButton).setOnClickListener { view ->
					onDayClick(index, view)
				}
			}
		}

		// Before the switch toggles, finds the device matching selectedId and calls setEnabled in
		// viewModelScope. With no match nothing is sent.
		val check = findViewById<SwitchWithPreCheck>(R.id.devicesSwitch).also { check ->
			check.onPreCheckListener = { checked ->
				val vm = viewModel
				vm.devices.find {
					it.id == vm.selectedId
				}?.let { device ->
					vm.viewModelScope.launch {
						vm.setEnabled(device, checked)
					}
				}
			}
		}

		val childCheck = findViewById<AppCompatCheckBox>(R.id.devicesChildCheck).also { check ->
			check.setOnCheckedChangeListener { _, isChecked ->
				onCheckChanged(isChecked)
			}
		}

		slider.onChange = ValueListener { start, end ->
			viewModel.also {
				// range must already hold a value here. Equal bounds return early, so a value
				// echoed back by bindSliderRange does not cause an extra save.
				val value = it.range.value!!
				if(value.first == start && value.second == end) return@also
				it.range.value = start to end
				it.save()
			}
		}

		// Each observer below maps one LiveData to one bind method, all tied to this layout's
		// lifecycle.
		viewModel.active.observe(this) {
			onChannelsChanged(it)
		}

		viewModel.buttonEnabled.observe(this) {
			onFilterChanged(it)
		}

		viewModel.enabled.observe(this) {
			checkBoxState(check, it)
		}

		viewModel.childMode.observe(this) {
			bindCheckBoxState(childCheck, it)
		}

		viewModel.days.observe(this) {
			bindDayButtons(layout, it)
		}

		viewModel.range.observe(this) {
			bindSliderRange(slider, it)
		}

		viewModel.deleteDisabled.observe(this) {
			bindViewEnabled(deleteButton, it)
		}

		viewModel.name.observe(this) {
			bindButtonText(name, it)
		}

		viewModel.ready.observe(this) {
			onReady(childCheck, postFunction, it)
		}
	}

	override fun getStatView(): View? {
		// Assigning through the setter also starts observing stat data.
		if(stat == null) {
			stat = StatView(context)
		}
		return stat
	}

	override fun onButtonClick() {
		// activateMode is the inverse of the current active flag and is passed both to the PIN
		// entry and to setPin. A successful setPin removes the overlay. A failed one resets the
		// entry in the same mode.
		val activateMode = !viewModel.active.value!!
		val pinLayout = PinView(context).also { layout ->
			layout.pinEnter.also { pin ->
				pin.setEnterNew(activateMode)
				pin.setOnPin { code ->
					scope.launch {
						if(viewModel.setPin(activateMode, code)) {
							removeView(layout)
						} else {
							pin.setEnterNew(activateMode)
						}
					}
				}
			}
			// One unit above the form so the overlay draws over it.
			layout.elevation = formView.elevation + 1F
		}
		addView(pinLayout)
		pinLayout.requestFocus()
	}

	override fun onChangeSelectedData(data: Any, isUserAction: Boolean) {
		viewModel.select((data as PosterData).device.id)
	}

	override fun onDetachedFromWindow() {
		dialog?.dismiss()
		super.onDetachedFromWindow()
	}

	override fun removeStat() {
		// Going through the setter also removes the stat observers.
		stat = null
	}

	override fun setDescription() {
		formView.findViewById<TextView>(R.id.formDescriptionTitle).also { text ->
			text.setText(R.string.devices_description_title)
		}
		formView.findViewById<TextView>(R.id.formDescriptionText).also { text ->
			text.setText(R.string.devices_description_text)
		}
	}

	override fun showStat() {
		// Runs only while canCreate is false, and then flips it. Items stored while it was false
		// were assigned without a diff. So diffing from an empty array shows every current item as
		// an insertion.
		stat?.adapter?.takeIf { !it.canCreate }?.also { adapter ->
			adapter.canCreate = true

			val stats: Array<StatAdapter.StatItem> = adapter.items
			if (stats.isNotEmpty()) {
				val oldStats: Array<StatAdapter.StatItem> = emptyArray()
				adapter.recyclerView?.stopScroll()
				DiffUtil.calculateDiff(StatDiff(oldStats, stats), true).dispatchUpdatesTo(adapter)
			}
		}
	}

	private fun onStatChanged(data: DevicesViewModel.StatData?) {
		val stat = stat ?: return
		val adapter = stat.adapter
		// Maps each legend id to StatAdapter.colors by its legend position.
		val colorMap = HashMap<Int, Int>()
		data?.legend?.forEachIndexed { index, item ->
			colorMap[item.id] = StatAdapter.colors[index]
		}
		postersList?.stopScroll()
		val items: Array<StatAdapter.StatItem> = if(data != null) {
			Array(data.usage.size) { index ->
				val usage = data.usage[index]
				StatAdapter.StatItem(usage.ids.map { ids ->
					ids.map { id ->
						val color = colorMap[id] ?: -1
						// Ids without a legend entry get color 0.
						id to if(color == -1) 0 else color
					}.toTypedArray()
				}.toTypedArray(), usage.time)
			}
		} else {
			emptyArray()
		}
		val calendar = Calendar.getInstance()
		val list = items.toMutableList()
		// Ascending order lets each item compare its year with the previous one. Since year starts
		// at 0, the first item always shows its year. A later item shows it only when its week's
		// year differs.
		list.sortBy { it.time }
		var year = 0
		for(item in list) {
			// Six days after the start of the week
			calendar.timeInMillis = item.time + 518400000L
			calendar.get(Calendar.MONTH)
			val itemYear = calendar.get(Calendar.YEAR)
			item.showYear = itemYear != year
			year = itemYear
		}
		// The list is shown newest first.
		list.sortByDescending { it.time }
		val newItems = list.toTypedArray()
		// The diff is dispatched only once showStat has enabled creation. Before that the items
		// are replaced silently.
		if(adapter.canCreate) {
			val oldItems = adapter.items
			adapter.recyclerView?.stopScroll()
			DiffUtil.calculateDiff(StatDiff(oldItems, newItems), true).dispatchUpdatesTo(adapter)
		}
		adapter.items = newItems
		val legend = data?.legend
		val count = data?.count ?: 0
		val oldJob = stat.job
		// The new job cancels the previous one before setLegend runs. This stops an earlier legend
		// update that is still running.
		stat.job = CoroutineScope(Dispatchers.Main).launch {
			oldJob?.cancel()
			stat.setLegend(legend, count)
		}
	}

	/**
	 * Returns early when the layout manager, the adapter or the selected device is missing, or
	 * when the API delete fails. Only after a successful delete is the device's key revoked, the
	 * device dropped from viewModel.devices, update called and the list moved to its starter.
	 */
	private suspend fun deleteDevice() {
		val viewModel = viewModel
		val device = viewModel.selectedDevice()
		val layoutManager = postersList.layoutManager as LinearLayoutManager?
		val adapter = postersList.adapter as PosterAdapter?
		if(layoutManager == null || adapter == null || device == null) return
		if(!DevicesApi.delete(device.id, viewModel.error)) return
		// The revoke request is built and executed on the IO dispatcher.
		val response = withContext(Dispatchers.IO) {
			val request = Auth.createRequest()
			request.call("myProfileManager", "revokePublicKey", device.key)
			request.execute()
		}
		val devices = viewModel.devices.toMutableList()
		devices.remove(device)
		viewModel.devices = devices.toTypedArray()
		viewModel.update()
		adapter.moveToStarter(layoutManager.findFirstCompletelyVisibleItemPosition())
	}

	private fun deleteDeviceDialog() {
		dialog?.dismiss()
		// The message is formatted with the selected device's name, which may be null.
		dialog = AlertDialog.Builder(context)
			.setTitle(context.getString(R.string.devices_dialog_title))
			.setMessage(context.getString(R.string.devices_dialog_message, viewModel.selectedDevice()?.name))
			.setPositiveButton(R.string.devices_dialog_positive, this::onPositiveDialogClick)
			.setNegativeButton(R.string.cancel, this::onNegativeDialogClick)
			.show()
		// Focus starts on cancel. Replacing the positive button's listener after show keeps the
		// dialog open on click, so onDeleteDeviceConfirm decides when it closes.
		dialog!!.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus()
		dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this::onDeleteDeviceConfirm)
	}

	private fun onDeleteDeviceConfirm(view: View) {
		val dialog = dialog ?: return
		// Both buttons are disabled and cancel is blocked until deleteDevice returns. The dismiss
		// that follows runs whether or not the deletion went through.
		view.isEnabled = false
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled = false
		dialog.setCancelable(false)
		scope.launch {
			deleteDevice()
			dialog.dismiss()
		}
	}

	private fun onPositiveDialogClick(dialog: DialogInterface, which: Int) {}

	/**
	 * The dialog closes itself after this returns.
	 */
	private fun onNegativeDialogClick(dialog: DialogInterface, which: Int) {}

	private fun onChangeName(view: View) {
		// Opens a name overlay prefilled with the button's current text. Closing it passes the
		// entered text to setName.
		NameView(context).also { layout ->
			layout.bind(view)
			layout.setText(findViewById<Button>(R.id.deviceNameButton).text.toString())
			layout.setOnClose {
				setName(it)
			}
			layout.elevation = formView.elevation + 1F
			addView(layout)
		}
	}

	private fun setName(name: String) {
		scope.launch {
			val device = viewModel.selectedDevice() ?: return@launch
			// The local name and the button text change only when the rename call succeeds. With
			// no selected device nothing is sent.
			if(DevicesApi.rename(name, device.id, viewModel.error)) {
				device.name = name
				findViewById<Button>(R.id.deviceNameButton).text = name
			}
		}
	}

	private fun updateButton(activate: Boolean) {
		// true gives devices_button with the lock icon, false gives devices_button_pin with the
		// dialpad.
		formButton.text = context.getString(if(activate) {
			R.string.devices_button
		} else {
			R.string.devices_button_pin
		})
		formButton.icon = context.getDrawable(if(activate) {
			R.drawable.ic_lock_outline
		} else {
			R.drawable.dialpad
		}
		)!!.mutate()
	}

	private fun onChannelsChanged(state: Boolean?) {
		state ?: return
		// Fades out over 50 ms, swaps the label and icon, then fades back in over 150 ms.
		formButton.animate().alpha(0F).setDuration(50L).withEndAction {
			updateButtonState(state)
		}.start()
	}

	private fun updateButtonState(state: Boolean) {
		updateButton(state)
		formButton.animate().alpha(1F).setDuration(150L).start()
	}

	private fun onFilterChanged(state: Boolean) {
		formButton.isEnabled = state
	}

	private fun checkBoxState(check: SwitchWithPreCheck, state: Boolean) {
		check.setCheck(state)
		// The switch is enabled again every time a new enabled value arrives.
		check.isEnabled = true
	}

	private fun bindCheckBoxState(check: AppCompatCheckBox, state: Boolean) {
		check.isChecked = state
	}

	private fun bindDayButtons(layout: ViewGroup, days: Int) {
		layout.children.forEachIndexed { index, _ ->
			val day = (layout[index] as DayButton)
			// Parsed as ((1 shl index) and days) > 0. Example: days = 5 (0b101) checks buttons 0
			// and 2, Monday and Wednesday.
			val state = 1 shl index and days > 0
			day.setChecked(state)
		}
	}

	private fun bindSliderRange(slider: DevicesSlider, minMax: Pair<Int, Int>) {
		slider.valueFrom = minMax.first.toFloat()
		slider.valueTo = minMax.second.toFloat()
	}

	private fun bindViewEnabled(child: View, state: Boolean) {
		// The value is inverted: a true deleteDisabled disables the button.
		child.isEnabled = !state
	}

	private fun bindButtonText(name: Button, text: String) {
		// Animates the layout change caused by the new text.
		TransitionManager.beginDelayedTransition(formView)
		name.text = text
	}

	private fun onReady(
		check: AppCompatCheckBox,
		postFunction: () -> Unit,
		state: Boolean
	) {
		// Nothing happens on false. A default device must exist or the !! throws. The default
		// device is selected and becomes the starter poster. The others are appended in list
		// order, and postFunction runs last.
		if(state) {
			check.buttonDrawable = DeviceCheckDrawable(context)

			val adapter = postersList.adapter as PosterAdapter
			val lastKey = viewModel.devices.find { it.default }!!
			val data = PosterData(lastKey)
			viewModel.select(lastKey.id)
			adapter.starter = PosterAdapter.PosterItem(DevicesPoster::class.java, data)
			poster.setData(data)
			val others = viewModel.devices.mapNotNull {
				if(it.default) {
					null
				} else {
					PosterAdapter.PosterItem(DevicesPoster::class.java, PosterData(it))
				}
			}
			adapter.add(others.toTypedArray())

			updateButton(data.device.active)
			postFunction()
		}
	}

	private fun onCheckChanged(checked: Boolean) {
		viewModel.also { vm ->
			if(vm.childMode.value != checked) {
				vm.childMode.value = checked
				vm.save()
			}
		}
	}

	private fun onDayClick(index: Int, view: View) {
		viewModel.also { vm ->
			val day = (view as DayButton).checked

			// A button read as unchecked sets its bit, a checked one clears it. Example: index 3
			// with days 0b0001 gives 0b1001. The save is followed by the days observer redrawing
			// every button.
			if(!day) {
				vm.days.value = vm.days.value!! or (1 shl index)
			} else {
				vm.days.value = vm.days.value!! and (1 shl index).inv()
			}
			vm.save()
		}
	}
}
