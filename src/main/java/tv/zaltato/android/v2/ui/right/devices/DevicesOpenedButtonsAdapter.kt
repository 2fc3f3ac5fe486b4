/*
 * Turns a DevicesOpenedContent.Data into a row of single-choice buttons. The row has an "all"
 * button showing total time, one button per top entry showing its share of slots as a percent, and
 * an "others" button for the remaining share. onClick forwards the click to the external listener,
 * then sets selected on every ButtonData, and the observing DevicesOpenedButton views animate in
 * response. The all and others entries are reused across setData calls, while top entries are
 * recreated each time.
 */
package tv.zaltato.android.v2.ui.right.devices

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.zaltato.android.R
import tv.zaltato.android.v2.utils.MyObservable

class DevicesOpenedButtonsAdapter(context: Context, val colors: IntArray)
    : RecyclerView.Adapter<DevicesOpenedButtonsAdapter.Holder>(), View.OnClickListener {
    /**
     * The all entry has id -1 and the others entry has id 0, which getChannelId returns for them.
     * colors needs at least six entries.
     */
    private val mAllButton = ButtonData(context.resources.getString(R.string.right_devices_stat_all),
            color = 0, id = -1)
    private val mOtherButton = ButtonData(context.resources.getString(R.string.right_devices_stat_others),
            color = colors[5], id = 0)

    private val mTextHours = context.resources.getString(R.string.hh)
    private val mTextMinutes = context.resources.getString(R.string.mm)

    private val mButtons = ArrayList<ButtonData>()

    private var mClickListener : View.OnClickListener? = null
    private var mFocusPosition : Int = -1

    fun setOnClickListener(listener: View.OnClickListener) {
        mClickListener = listener
    }

    /**
     * Clicks on an already selected button are ignored. The listener runs before the selection
     * changes, so it still sees the old selection.
     */
    override fun onClick(v: View?) {
        if (v is DevicesOpenedButton) {
            val data = v.data

            if (data != null && !data.selected) {
                mClickListener?.onClick(v)

                // Leaves exactly the clicked entry selected; the comparison uses data-class
                // equality.
                mButtons.forEach { it.selected = it == data }
            }
        }
    }

    class Holder(val item: DevicesOpenedButton) : RecyclerView.ViewHolder(item)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(DevicesOpenedButton(parent.context).apply { setOnClickListener(this@DevicesOpenedButtonsAdapter) })
    }

    override fun getItemCount(): Int = mButtons.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.item.set(mButtons[position])
    }

    fun setData(data: DevicesOpenedContent.Data?) {
        mButtons.clear()

        data?.let {
            // Counts down as top entries claim slots; whatever remains goes to the others button.
            var slots = it.slotsCount
            var percent = 100f

            // each slot lasts 15 minutes
            val slotsDuration = 15 * slots

            // For example, 10 slots give 150 minutes, shown as 2 hours 30 minutes; whole hours
            // omit the minute part.
            val hours = slotsDuration / 60
            val minutes = slotsDuration - hours * 60

            mAllButton.value = "$hours $mTextHours${if (minutes > 0) " $minutes $mTextMinutes" else ""}"
            mButtons.add(mAllButton)
            // Each new data set resets the selection to the all button.
            mAllButton.selected = true

            data.top.forEachIndexed { index, it ->
                val localPercent = 100 * (it.slots.toFloat() / data.slotsCount)

                mButtons.add(ButtonData(it.name, "${localPercent.toInt()}%", colors[index], it.id))

                percent -= localPercent
                slots -= it.slots
            }

            // Others appears only when the top entries leave slots uncovered. Its percent is 100
            // minus the unrounded top shares, truncated.
            if (slots > 0) {
                mOtherButton.value = "${percent.toInt()}%"
                mOtherButton.selected = false

                mButtons.add(mOtherButton)
            }
        }

        notifyDataSetChanged()
    }

    /**
     * Equality compares only name, value, color and id, not selected.
     */
    data class ButtonData(val name: String, var value: String = "", val color: Int, var id: Int)
        : MyObservable<ButtonData.ButtonObserver>() {
        interface ButtonObserver {
            fun onButtonSelect(state: Boolean)
        }
        var selected = false
            set(value) {
                if (field != value) {
                    field = value

                    // Each registered observer receives the new state.
                    notifyObserver { mObservers.forEach { it.onButtonSelect(value) } }
                }
            }
    }

    fun setFocused(position: Int) {
        mFocusPosition = position
    }

    fun getChannelId(buttonIndex: Int) : Int {
        return mButtons[buttonIndex].id
    }
}
