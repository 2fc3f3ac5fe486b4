/*
 * Shows a row of three ControlButtons that open the video, playback speed and subtitle or audio
 * menus, and builds the popup those menus use. Once attached, the view takes its model from the
 * navigation fragment. The model setter then starts a coroutine that registers this view as a weak
 * observer and collects the current media stream, which decides what the third button shows.
 * onMeasure and onLayout place the visible buttons side by side with a fixed gap and centre them
 * vertically. showStreamMenu shows a RecyclerView in a PopupWindow above the anchor, fills it from
 * a flow of items and closes it when an item is picked.
 */
package tv.zaltato.stream_settings

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.core.view.children
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import menu.MenuAdapter
import navigation.findNavigationFragment
import settings.ControlButton
import settings.StreamSettingsHost
import settings.StreamSettingsModel
import tv.zaltato.android.R
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

internal class StreamSettingsLayout(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
    companion object {
        const val defaultIndex = 0
    }

    /**
     * The 8dp gap converted to pixels; for example, a density of 2.5 gives 20 px.
     */
    private val itemSpacing = (resources.displayMetrics.density * 8).roundToInt()

    private val primaryControl = ControlButton(context).also { button ->
        button.setDrawable(R.drawable.baseline_lan_24)
        button.setText(R.string.stream_settings_menu_video)

        // A click does nothing while the model is null or does not also implement
        // StreamSettingsHost.
        button.setOnClickListener {
            (model as? StreamSettingsHost)?.showVideoMenu()
        }
    }

    private val secondaryControl = ControlButton(context).also { button ->
        button.setDrawable(R.drawable.baseline_speed_24)
        button.setText(R.string.stream_settings_menu_playback_speed)

        button.setOnClickListener {
            (model as? StreamSettingsHost)?.showPlaybackSpeedMenu()
        }
    }

    private val tertiaryControl = ControlButton(context).also { button ->
        button.setDrawable(R.drawable.baseline_subtitles_24)
        button.setText(R.string.stream_settings_menu_subtitles)

        button.setOnClickListener {
            (model as? StreamSettingsHost)?.showSubtitlesMenu()
        }
    }

    /**
     * Assigning the model first clears modelListenJob, which cancels the earlier collection.
     * Without a view tree lifecycle owner no job starts, so the observer is never registered and
     * the buttons are never updated.
     */
    private var model: StreamSettingsModel? = null
        set(value) {
            modelListenJob = null
            field = value

            if (value != null) {
                modelListenJob = findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
                    // The observer is added inside the coroutine, so it is registered only once
                    // the launch runs.
                    value.observers.add(WeakReference(this@StreamSettingsLayout))
                    value.currentMediaStream.collectLatest(::updateCurrentMediaStream)
                }
            }
        }

    private var modelListenJob: Job? = null
        set(value) {
            // Replacing the job cancels the one it replaces, so assigning null stops collection.
            field?.cancel()
            field = value
        }

    val hasControls get() =
        VISIBLE == primaryControl.visibility ||
        VISIBLE == secondaryControl.visibility ||
        VISIBLE == tertiaryControl.visibility

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (findNavigationFragment(this) as? StreamSettingsHost)?.let { model = it.currentModel() }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clearing the model also cancels its collection job through the setter.
        model = null
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Whatever was inflated is dropped, and the three buttons always come in this fixed order.
        removeAllViews()
        addView(primaryControl)
        addView(secondaryControl)
        addView(tertiaryControl)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val childCount = children.count()
        // The width is shared among all children, gone ones included; for example, w = 1000, 3
        // children and spacing 20 give (1000 - 40) / 3 = 320.
        val childWidth = (w - (childCount - 1) * itemSpacing) / childCount
        var h = 0
        var i = -1
        var tw = 0

        children.filter { VISIBLE == it.visibility }.forEach { child ->
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.AT_MOST), 0)
            h = maxOf(h, child.measuredHeight)
            tw += child.measuredWidth
            // i ends up as the number of visible children minus one, which is the number of gaps
            // between them.
            ++i
        }

        // For example, visible widths of 300 and 250 with spacing 20 give tw = 570.
        if (0 < i) {
            tw += i * itemSpacing
        }

        // The width is clamped to the offered size, and the height is that of the tallest visible
        // child.
        setMeasuredDimension(if (tw <= w) tw else w, h)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val h = b - t
        var x = 0
        var y: Int
        val childCount = children.count()

        if (0 < childCount) {
            val spacing = itemSpacing
            val childWidth = (r - l - (childCount - 1) * spacing) / childCount
            children.filter { VISIBLE == it.visibility }.forEach { child ->
                y = (h - child.measuredHeight) / 2
                child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
                x += child.measuredWidth + spacing
            }
        }
    }

    fun showStreamMenu(anchor: View, menuItems: MenuItems, onSelected: MenuCallback) {
        // Any menu the host already has open is closed before the new one appears.
        findNavigationFragment(this)?.let { it as? StreamSettingsHost }?.dismissMenu()

        // Set once the popup exists, so a selection can close it
        var dismissPopup: (() -> Unit)? = null

        // A selection closes the popup first, then passes the item on.
        val adapter = MenuAdapter {
            dismissPopup?.invoke()
            onSelected(it)
        }

        // Each list the flow emits replaces the adapter's contents until the popup is dismissed.
        val menuBinder = findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
            menuItems.collectLatest {
                adapter.submitList(it)
            }
        }

        val menuView = RecyclerView(context).also { view ->
            view.background = MaterialShapeDrawable(
                ShapeAppearanceModel.builder()
                    .setAllCornerSizes(8 * resources.displayMetrics.density)
                    .build()
            ).also { shape ->
                shape.fillColor = ColorStateList.valueOf(0xDC000000.toInt())
            }

            view.setPadding(
                0,
                (8 * resources.displayMetrics.density).roundToInt(),
                0,
                (8 * resources.displayMetrics.density).roundToInt()
            )
            view.layoutManager = LinearLayoutManager(context)
            view.adapter = adapter
            // The list is measured at its natural size using whatever items the adapter holds at
            // this point.
            view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        }

        val menuWidth = menuView.measuredWidth
        // The popup is never taller than the screen.
        val menuHeight = minOf(menuView.measuredHeight, resources.displayMetrics.heightPixels)

        val menuWindow = PopupWindow(
            menuView,
            menuWidth,
            menuHeight
        )

        dismissPopup = {
            menuWindow.dismiss()
        }

        menuWindow.isFocusable = true
        // Dismissing stops the item collection and removes this view from the model's observers.
        menuWindow.setOnDismissListener {
            menuBinder?.cancel()
            model?.removeObservers(this)
        }
        menuWindow.elevation = 8 * resources.displayMetrics.density
        val intArray = IntArray(2)
        anchor.getLocationInWindow(intArray)
        // showAsDropDown places the popup below the anchor, so moving it up by both heights puts
        // its bottom at the anchor's top; for example, an anchor 48 px tall and a menu 300 px tall
        // give -348.
        val toMove = -(anchor.height + menuHeight)
        menuWindow.showAsDropDown(anchor, 0, toMove, Gravity.START)

        // Finds the index of the first selected item so the list can scroll to it and focus it. If
        // its row has not been laid out yet, no focus is requested.
        val firstSelected = adapter.currentList.firstOrNull { it.selected }?.let { adapter.currentList.indexOf(it) }
        firstSelected?.let(menuView::scrollToPosition)
        firstSelected?.let { menuView.findViewHolderForLayoutPosition(it) }?.itemView?.requestFocus()
    }

    private fun updateCurrentMediaStream(stream: StreamSettingsModel.CurrentMediaStream) {
        // Tracks without an id are not counted.
        val audioTracks = stream.audioTracks.filter { null != it.audioTrackId }
        val subtitleTracks = stream.subtitleTracks.filter { null != it.textTrackId }

        when {
            // The checks run in order. Having both audio and subtitle tracks, or subtitles only,
            // gives the subtitles button; more than one audio track with no subtitles gives the
            // audio button; anything else hides it. For example, 2 audio tracks and 0 subtitles
            // show audio, while 1 audio track and 0 subtitles hide the button.
            0 < audioTracks.count() && 0 < subtitleTracks.count() -> {
                tertiaryControl.setDrawable(R.drawable.baseline_subtitles_24)
                tertiaryControl.setText(R.string.stream_settings_menu_subtitles)

                tertiaryControl.setOnClickListener {
                    (model as? StreamSettingsHost)?.showSubtitlesMenu()
                }

                tertiaryControl.visibility = VISIBLE
            }

            1 < audioTracks.count() -> {
                tertiaryControl.setDrawable(R.drawable.baseline_audio_file_24)
                tertiaryControl.setText(R.string.stream_settings_menu_audio)

                tertiaryControl.setOnClickListener {
                    (model as? StreamSettingsHost)?.showAudioMenu()
                }

                tertiaryControl.visibility = VISIBLE
            }

            0 < subtitleTracks.count() -> {
                tertiaryControl.setDrawable(R.drawable.baseline_subtitles_24)
                tertiaryControl.setText(R.string.stream_settings_menu_subtitles)

                tertiaryControl.setOnClickListener {
                    (model as? StreamSettingsHost)?.showSubtitlesMenu()
                }

                tertiaryControl.visibility = VISIBLE
            }

            else -> {
                tertiaryControl.visibility = GONE
            }
        }
    }
}
