/*
 * Supplies device posters to a RecyclerView from a list of Devices.Device, with positions read as
 * indexes into that list. setDevices swaps the whole list, while preInsertItem, insertItem and
 * removeItem change it one item at a time. While the list is visible, onVisibleChange asks Devices
 * for state updates and, after each success, schedules updateStates again 15 seconds later on
 * mUpdateHandler.
 */
package tv.zaltato.android.v2.ui.right.devices

import android.os.Handler
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import tv.zaltato.android.v2.data.Devices
import tv.zaltato.android.v2.ui.right.RightRecyclerAdapter

class DevicesPostersAdapter : RightRecyclerAdapter() {
  private var mDevices = ArrayList<Devices.Device>()
  internal val mUpdateHandler = Handler()

  override fun getCount(): Int {
    return mDevices.size
  }

  fun setDevices(devices: ArrayList<Devices.Device>) {
    mDevices = devices
    notifyDataSetChanged()
  }

  /**
   * Returns null for positions outside the list instead of throwing.
   */
  override fun getDataFromPosition(position: Int): Any? {
    if (position < 0 || mDevices.size <= position)
      return null
    return mDevices[position]
  }

  /**
   * Replaces the device at pos rather than inserting one, and sends no change notification.
   */
  override fun insertItem(data: Any, pos: Int) {
    mDevices[pos] = data as Devices.Device
  }

  override fun preInsertItem(data: Any): Int {
    mDevices.add(0, data as Devices.Device)
    notifyItemInserted(0)
    return 0
  }

  override fun removeItem(pos: Int) {
    mDevices.removeAt(pos)
    notifyItemRemoved(pos)
  }

  override fun setSelected(holder: RecyclerView.ViewHolder?, state: Boolean) {
    if (holder is PostersHolder) {
      holder.poster?.mFocused = state
    }
  }

  /**
   * Uses the device id, so ids stay stable when items move.
   */
  override fun getItemId(position: Int): Long {
    return mDevices[position].id.toLong()
  }

  override fun onBindViewHolder(holder: PostersHolder, position: Int) {
    val poster = holder.poster as DevicesPoster?
    if (position >= 0 && position < mDevices.size) {
      poster?.mDevice = mDevices[position]
      poster?.mFocused = position == mSelectedItem
    }
  }

  /**
   * Wraps each poster in a FrameLayout sized to the poster's own layout params.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostersHolder {
    val v = FrameLayout(parent.context)
    val poster = DevicesPoster(parent.context)
    v.layoutParams = ViewGroup.LayoutParams(poster.layoutParams.width, poster.layoutParams.height)
    v.addView(poster)
    return PostersHolder(v)
  }

  override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
    super.onAttachedToRecyclerView(recyclerView)
    updateStates()
  }

  /**
   * Returns at once while the adapter is not attached.
   */
  internal fun updateStates() {
    if (!mAttached)
      return
  }

  fun onVisibleChange(state: Boolean) {
    // Drops any pending delayed update, so a hidden list schedules no more requests.
    mUpdateHandler.removeCallbacksAndMessages(null)
    if (state) {
      Devices.updateStates(object : Devices.UpdateCallback {
        override fun onSuccess() {
          if (mAttached)
            mUpdateHandler.postDelayed({
              updateStates()
            }, 15000)
        }

        override fun onError(message: String) {}
      })
    }
  }

  /**
   * Forwards clicks on the wrapping frame to the poster it contains.
   */
  class Holder(itemView: FrameLayout) : RecyclerView.ViewHolder(itemView) {
    val poster = itemView.getChildAt(0) as DevicesPoster

    init {
      itemView.setOnClickListener { poster.performClick() }
    }
  }
}
