/*
 * Provides the devices screen's parts: a placeholder card showing a device's name, a
 * density-scaled check box, the row's adapter, spacing and item animator, and tab and layout
 * listeners that forward to the DevicesFragment's view model. The adapter binds each device's name
 * and activated flag and loads its image into the item's background through ImageManager. It
 * releases that image when the holder is recycled. List updates go through DiffUtil, but setting
 * selectedId rebinds every item.
 */
package devices

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import com.google.android.material.tabs.TabLayout
import devicedata.Device
import devicedata.DeviceItem
import images.ImageManager
import kotlinx.coroutines.CoroutineScope
import tv.zaltato.cabinet.devices.DevicesFragment

/** Base of the devices' screen. */
typealias DevicesBaseFragment = BaseFragment

/** A device's poster: its image key is the channel it plays, else its type. */
class DevicePoster(val device: Device, poster: String?) {
    /**
     * A null poster falls back to the device's type string; a non-null poster is used as is.
     */
    val imageKey: String = poster ?: device.source.type
}

/** Shown while a device's poster loads: its name on a dark card. */
class DevicePosterDrawable(context: Context, private val poster: DevicePoster) : Drawable() {
    /**
     * 16 dp in pixels, so density 1.5 gives 24 px.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 16 * context.resources.displayMetrics.density }

    override fun draw(canvas: Canvas) {
        // The hex literal is a Long; toInt keeps its low 32 bits as the ARGB colour.
        paint.color = 0xFF263238.toInt()
        canvas.drawRect(bounds, paint)
        paint.color = Color.WHITE
        val name = poster.device.name.value
        // The x value centres the text horizontally; the y value is the baseline, so the glyphs
        // sit above the vertical centre.
        canvas.drawText(name, bounds.exactCenterX() - paint.measureText(name) / 2, bounds.exactCenterY(), paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.OPAQUE
}

/** The sound check box: a rounded box, filled when checked. */
class CheckboxDrawable(context: Context) : Drawable() {
    private val density = context.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = 2 * density
    }
    /**
     * Mirrors state_checked and changes only in onStateChange.
     */
    private var checked = false

    /**
     * Returning true makes the view pass its state set to onStateChange.
     */
    override fun isStateful() = true

    override fun onStateChange(state: IntArray): Boolean {
        val now = android.R.attr.state_checked in state
        // Returns false when the checked state is unchanged, so repeated state updates cause no
        // redraw.
        if (now == checked) return false
        checked = now
        invalidateSelf()
        return true
    }

    /**
     * 24 dp, which is 48 px at density 2.
     */
    override fun getIntrinsicWidth() = (24 * density).toInt()
    override fun getIntrinsicHeight() = (24 * density).toInt()

    override fun draw(canvas: Canvas) {
        // An inset of 4 dp on each side turns a 48 px bound at density 2 into a 32 px box.
        val box = RectF(bounds).apply { inset(4 * density, 4 * density) }
        paint.style = if (checked) Paint.Style.FILL else Paint.Style.STROKE
        canvas.drawRoundRect(box, 2 * density, 2 * density, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}

/** [spacing] pixels after each device. */
class DeviceItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Only the right side is set, so the last device also gets the gap.
        outRect.right = spacing
    }
}

/** The devices' row animations; [onStep] is told after each, so the poster follows the row. */
class DevicesItemAnimator(private val root: View, private val poster: View, private val onStep: () -> Unit) : DefaultItemAnimator() {
    override fun onAnimationFinished(viewHolder: RecyclerView.ViewHolder) {
        super.onAnimationFinished(viewHolder)
        // Calls onStep only while both views are attached, so animations finishing after the
        // screen is detached do not reach it.
        if (root.isAttachedToWindow && poster.isAttachedToWindow) onStep()
    }
}

/** The devices' list: each one's name over its image ([urlTemplate] with its type); the selected one is activated. */
class DevicesAdapter(private val imageManager: ImageManager, private val urlTemplate: String, private val scope: CoroutineScope) :
    ListAdapter<DeviceItem, DevicesAdapter.Holder>(object : DiffUtil.ItemCallback<DeviceItem>() {
        override fun areItemsTheSame(oldItem: DeviceItem, newItem: DeviceItem) = oldItem.id == newItem.id
        /**
         * Only the name is compared, so a change to a device's type or status alone does not
         * rebind it through the diff.
         */
        override fun areContentsTheSame(oldItem: DeviceItem, newItem: DeviceItem) = oldItem.device.name.value == newItem.device.name.value
    }) {

    class Holder(val view: TextView) : RecyclerView.ViewHolder(view) {
        /**
         * One lambda instance per holder, so load and clear receive the same target.
         */
        val target: (Drawable?) -> Unit = { view.background = it }
    }

    var selectedId: Long? = null
        set(value) {
            field = value
            // Rebinds every item so the activated flag moves to the new selection.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context).apply {
        isFocusable = true
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = getItem(position)
        holder.view.text = item.device.name.value
        holder.view.isActivated = item.id == selectedId
        // The device's type string fills urlTemplate's format placeholder.
        imageManager.load(holder.view.context, holder.target, urlTemplate.format(item.device.source.type))
    }

    // Releases the load that onBindViewHolder started for this holder's target.
    override fun onViewRecycled(holder: Holder) = imageManager.clear(holder.view.context, holder.target)
}

/** A tab of the devices selects the device at its position. */
class DhcpOnTabSelectedListener(private val fragment: DevicesFragment) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        // getOrNull makes a tab beyond the entries do nothing.
        fragment.viewModel.entries.getOrNull(tab.position)?.let { fragment.viewModel.selectDevice(it) }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {}
    override fun onTabReselected(tab: TabLayout.Tab) {}
}

/** The devices' screen layout: each touch or key wakes the screen. */
class InterfaceLayoutListener(private val fragment: DevicesFragment) : layoutinput.InterfaceLayoutListener {
    override fun onUserInteraction() = fragment.viewModel.touchUi()
}
