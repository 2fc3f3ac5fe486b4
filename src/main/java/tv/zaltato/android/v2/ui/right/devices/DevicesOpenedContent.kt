/*
 * Shows a device's viewing statistics in a right-side panel. Setting a device id starts a
 * background request, whose response is grouped into weeks of per-day slot-to-channel maps plus a
 * list of at most five top channels. That result is posted to the main thread as a Data object.
 * Assigning Data pushes it to both adapters and re-runs show() while the panel is visible. show()
 * builds either a progress spinner or a strip of channel buttons above a horizontal stats list.
 * D-pad keys move focus between the buttons and the list, and a button click sets a filter on Data
 * that is passed to its observers.
 */
package tv.zaltato.android.v2.ui.right.devices

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.LongSparseArray
import android.util.Pair
import android.util.SparseIntArray
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import java.util.Calendar
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.data.Auth
import tv.zaltato.android.data.NetHelper
import tv.zaltato.android.v2.ui.right.RightOpenedContent
import tv.zaltato.android.v2.utils.MyObservable

/**
 * Acts as the click listener for the channel buttons; mShow, mData and mFocusedButton together
 * decide what show(), key handling and setFocused do.
 */
class DevicesOpenedContent
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RightOpenedContent(context, attrs, defStyleAttr), View.OnClickListener
{
    private val mButtonsAdapter: DevicesOpenedButtonsAdapter
    private val mAdapter: DevicesOpenedAdapter
    private val mButtons: RecyclerView
    private val mStats: RecyclerView

    init
    {
        mButtonsAdapter = DevicesOpenedButtonsAdapter(context, COLORS)
        mButtonsAdapter.setOnClickListener(this)
        mAdapter = DevicesOpenedAdapter(COLORS)

        // Both lists use a reversed horizontal layout, so adapter position 0 sits at the right
        // edge; the left/right key handlers rely on this when they step positions by +1 for Left
        // and -1 for Right.
        mButtons = RecyclerView(context).apply()
        {
            adapter = mButtonsAdapter
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, true)
            // The strip is 32dp tall; show() uses this height to size the stats list and to offset
            // it below the strip.
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, resources.displayMetrics).toInt()).apply()
            {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }

        mStats = RecyclerView(context).apply()
        {
            addItemDecoration(DevicesOpenedItemDecorator(context))
            adapter = mAdapter
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, true)
        }
    }

    // -1 means no device. A changed id first clears mData so the spinner appears, and only ids
    // above zero start a fetch on the named worker thread; assigning the same id again does
    // nothing.
    private var mDeviceId = -1
        set(value)
        {
            if (field != value)
            {
                field = value

                mData = null

                if (value > 0) AppSingleton.addThread("getDevicesStats", Runnable { getData(value) })
            }
        }

    fun setDeviceId(id: Int)
    {
        mDeviceId = id
    }

    // Runs off the main thread. The response is a JSON array of days, each with a Unix-seconds
    // "date" and a "list" of [slot, channel] pairs.
    private fun getData(devId: Int)
    {
        try
        {
            val data = JSONObject().apply()
            {
                put("method", "GetDeviceViews")
                put("data", JSONObject().apply()
                {
                    put("key", Auth.getOttKey())
                    put("device_id", devId)
                })
            }

            val res = NetHelper.getJSON_POST(" https://user.example/api/devices", data.toString())
            val jArr = JSONArray(res)

            // slotsCount counts every slot across all days, while statsAll counts slots per
            // channel id.
            var slotsCount = 0L

            val cal = Calendar.getInstance(AppSingleton.getLocale())
            val statsAll = SparseIntArray()
            val weeks = LongSparseArray<Week>()

            for (i in 0 until jArr.length())
            {
                val jObj = jArr.getJSONObject(i)
                val time = jObj.getJSONArray("list")
                val daySlotsStats = SparseIntArray(time.length())
                // Within one day, a slot key that appears twice keeps the channel of its last
                // pair.
                for (j in 0 until time.length())
                {
                    val slot = time.getJSONArray(j)
                    val channel = slot.getInt(1)
                    statsAll.put(channel, statsAll.get(channel) + 1)
                    slotsCount++
                    daySlotsStats.put(slot.getInt(0), channel)
                }

                val date = jObj.getLong("date")

                // Moves the date back to 00:00 on the locale's first day of the week. Example: a
                // Wednesday 15:00 with a Monday-first locale gives Monday 00:00, so date - week =
                // 2*86400 + 54000 and the integer division yields day 2.
                cal.time = Date(date * 1000)
                cal.set(Calendar.DAY_OF_WEEK, cal.firstDayOfWeek)
                cal[Calendar.HOUR_OF_DAY] = 0
                cal[Calendar.MINUTE] = 0
                cal[Calendar.SECOND] = 0

                val week = cal.time.time / 1000

                val day = ((date - week) / 60 / 60 / 24).toInt()

                // Fill all weeks from the first received one up to now
                if (weeks.size() == 0)
                {
                    // Only for the first day processed, the map is prefilled with one Week every 7
                    // days from that day's week up to now, so weeks without data still get an
                    // entry.
                    var w = week
                    while (w < System.currentTimeMillis() / 1000)
                    {
                        weeks.put(w, Week(w))
                        cal.add(Calendar.DAY_OF_YEAR, 7)
                        w = cal.time.time / 1000
                    }
                }

                weeks[week].days[day] = StatDay(date, daySlotsStats)
            }
            // Turns the per-channel counts into (channel, slots) pairs ordered by most slots
            // first.
            val pairs = Array(statsAll.size())
            {
                Pair(statsAll.keyAt(it), statsAll.valueAt(it))
            }
            if (pairs.size > 1) pairs.sortByDescending()
            {
                it.second
            }

            // Keeps at most the first five pairs, which are the five busiest channels.
            val topAr = if (pairs.size > 5) pairs.dropLast(pairs.size - 5) else pairs.toList()
            val top = ArrayList<Channel>()
            topAr.forEach()
            {
                // The name comes from local channel data, else from a network lookup, else from
                // the id itself, e.g. channel 42 becomes "-42-".
                val channel = tv.zaltato.android.data.Data.getInstance().getChannelById(it.first)
                var name = if (channel == null) getChName(it.first) else channel.title

                if (name == null) name = "-" + it.first + "-"
                top.add(Channel(it.first, name, it.second))
            }

            // The result is applied on the main thread and dropped if mDeviceId changed meanwhile,
            // so a slow response for an earlier device cannot replace the current one.
            Handler(Looper.getMainLooper()).post()
            {
                if (devId == mDeviceId)
                {
                    mData = Data(weeks, top, slotsCount)
                }
            }
        }
        catch (ex: Exception)
        {
            ex.printStackTrace()
            Snackbar.make(this, "Error get statistics: " + ex.message, Snackbar.LENGTH_LONG).show()
        }
    }

    // Blocking lookup that returns null when the response is null or any exception occurs, such as
    // a missing "title".
    private fun getChName(channelId: Int): String?
    {
        try
        {
            NetHelper.getJSON("https://get.example/channel_meta?id=" + channelId + "&lang=" + AppSingleton.getLang()).also()
            {
                if (it != null)
                {
                    return JSONObject(it).getString("title")
                }
            }
        }
        catch (ex: Exception)
        {
        }
        return null
    }

    // With data, childCount > 1 means both lists are already attached, so they are only faded back
    // in; otherwise the contents, such as the spinner, are replaced by the strip and the list.
    override fun show()
    {
        mShow = true
        if (mData != null)
        {
            if (childCount > 1)
            {
                mButtons.animate().setDuration(280).alpha(1f).start()
                mStats.animate().setDuration(280).alpha(1f).start()
                return
            }
            removeAllViews()
            mButtons.animate().cancel()
            mButtons.alpha = 0f
            addView(mButtons)
            mButtons.animate().setDuration(280).alpha(1f).start()

            val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()

            // The list height is the panel height minus the 32dp strip and the inherited padding
            // taken twice; the translationY below places the list under the strip.
            mStats.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height - mButtons.layoutParams.height - padding * 2)
            mStats.setPadding(0, pad, pad * 4, pad)
            mStats.animate().cancel()
            mStats.alpha = 0f
            addView(mStats)
            mStats.translationY = mButtons.layoutParams.height.toFloat()
            mStats.animate().setDuration(280).alpha(1f).start()
        }
        else
        {
            // No data yet, so a centered spinner replaces whatever was shown.
            removeAllViews()
            val pb = ProgressBar(context)
            pb.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply()
            {
                gravity = Gravity.CENTER
            }
            addView(pb)
        }
    }

    // Only stops the fades and makes both lists transparent; the views stay attached, so the next
    // show() takes the fade-in path.
    override fun hide()
    {
        mShow = false
        mButtons.animate().cancel()
        mStats.animate().cancel()
        mButtons.alpha = 0f
        mStats.alpha = 0f
    }

    private var mShow = false

    // Center/Enter clicks the focused button if there is one, and the event is consumed even when
    // none is focused.
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean
    {
        when (keyCode)
        {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER ->
            {
                mFocusedButton?.callOnClick()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    // The button's adapter position maps to a channel id, which becomes the filter on the current
    // Data.
    override fun onClick(v: View?)
    {
        if (v is DevicesOpenedButton && mData != null)
        {
            val pos = mButtons.getChildAdapterPosition(v)
            mData!!.setFilter(mButtonsAdapter.getChannelId(pos))
        }
    }

    // Up from the list focuses the button under the list's horizontal center and animates the
    // background alpha to 128; Down goes back to the list with alpha 255. Left/Right scroll the
    // list (a smooth 200px on the first press, 150px jumps while repeating) or move between
    // buttons, and fall through to super at the last button.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean
    {
        when (keyCode)
        {
            KeyEvent.KEYCODE_DPAD_UP -> if (mFocusedButton == null)
            {
                val button = mButtons.findChildViewUnder(mStats.x + mStats.width / 2 - mButtons.x, mButtons.y + mButtons.height / 2)
                if (button is DevicesOpenedButton)
                {
                    mFocusedButton = button
                }
                mBackgroundAnimator.setIntValues(mBackgroundAlpha, 128)
                mBackgroundAnimator.start()
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> if (mFocusedButton != null)
            {
                mFocusedButton = null
                mBackgroundAnimator.setIntValues(mBackgroundAlpha, 255)
                mBackgroundAnimator.start()
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT ->
                return if (mFocusedButton == null)
                {
                    if (event.repeatCount == 0) mStats.smoothScrollBy(-200, 0) else mStats.scrollBy(-150, 0)
                    true
                }
                else
                {
                    // Because the layout is reversed, Left moves to the next higher position; if
                    // that holder is not laid out yet, the lookup gives null and focus is cleared.
                    val cur = mButtons.getChildAdapterPosition(mFocusedButton!!)
                    if (cur < mButtonsAdapter.itemCount - 1)
                    {
                        mButtons.smoothScrollToPosition(cur + 1)
                        mFocusedButton = mButtons.findViewHolderForAdapterPosition(cur + 1)?.itemView as DevicesOpenedButton?
                        true
                    }
                    else super.onKeyDown(keyCode, event)
                }
            KeyEvent.KEYCODE_DPAD_RIGHT -> return if (mFocusedButton == null)
            {
                if (event.repeatCount == 0) mStats.smoothScrollBy(200, 0) else mStats.scrollBy(150, 0)
                true
            }
            else
            {
                val cur = mButtons.getChildAdapterPosition(mFocusedButton!!)
                if (cur > 0)
                {
                    mButtons.smoothScrollToPosition(cur - 1)
                    mFocusedButton = mButtons.findViewHolderForAdapterPosition(cur - 1)?.itemView as DevicesOpenedButton?
                    true
                }
                else super.onKeyDown(keyCode, event)
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    // The setter moves the mFocused flag from the old button to the new one, so at most one button
    // shows focus.
    private var mFocusedButton: DevicesOpenedButton? = null
        set(value)
        {
            if (field != value)
            {
                field?.mFocused = false
                field = value
                field?.mFocused = true
            }
        }

    // Focus is refused while hidden or without data. Entering with FOCUS_UP focuses the list with
    // alpha 255; otherwise the button under x is chosen, or the last position (leftmost) when x is
    // left of the strip, else position 0. Losing focus clears the button and dims to 128.
    override fun setFocused(state: Boolean, x: Float, focusDirection: Int): Boolean
    {
        if (state && (!mShow || mData == null)) return false

        mBackgroundAnimator.cancel()
        if (state)
        {
            var button: DevicesOpenedButton? = null
            if (focusDirection == View.FOCUS_UP)
            {
                mBackgroundAnimator.setIntValues(mBackgroundAlpha, 255)
                mBackgroundAnimator.start()
            }
            else
            {
                val b = mButtons.findChildViewUnder(x - mButtons.x, mButtons.y + mButtons.height / 2)
                when
                {
                    b is DevicesOpenedButton -> button = b
                    x < mButtons.x -> button = mButtons.findViewHolderForAdapterPosition(mButtonsAdapter.itemCount - 1)?.itemView as DevicesOpenedButton?
                    else -> button = mButtons.findViewHolderForAdapterPosition(0)?.itemView as DevicesOpenedButton?
                }
                mFocusedButton = button
            }
        }
        else
        {
            mFocusedButton = null
            mBackgroundAnimator.setIntValues(mBackgroundAlpha, 128)
            mBackgroundAnimator.start()
        }

        return super.setFocused(state, x, focusDirection)
    }

    // Reports the focused button's center in this view's coordinates by adding the strip's x
    // offset.
    override val focusX: Float
        get() = if (mFocusedButton != null)
        {
            mFocusedButton!!.x + mFocusedButton!!.width / 2 + mButtons.x
        }
        else
        {
            super.focusX
        }

    // Every assignment, including null, refreshes both adapters and re-runs show() when visible,
    // which switches between the spinner and the lists.
    private var mData: Data? = null
        set(value)
        {
            field = value
            mAdapter.setData(mData)
            mButtonsAdapter.setData(mData)
            if (mShow) show()
        }

    // date is in Unix seconds; stats maps a slot index to a channel id.
    data class StatDay(val date: Long, val stats: SparseIntArray)

    // days is indexed 0..6 from firstDay, the week start in seconds, with null for days that have
    // no data.
    data class Week(val firstDay: Long)
    {
        val days: Array<StatDay?>

        init
        {
            days = arrayOfNulls(7)
            for (i in days.indices)
                days[i] = null
        }
    }


    // The filter starts at -1; setFilter notifies observers only when the value actually changes.
    data class Data(val weeks: LongSparseArray<Week>, val top: ArrayList<Channel>, val slotsCount: Long) : MyObservable<Data.DataObserver>()
    {
        internal var filter: Int = -1

        fun getFilter(): Int
        {
            return filter
        }

        fun setFilter(value: Int)
        {
            if (filter != value)
            {
                filter = value
                notifyObserver {
                    mObservers.forEach {
                        it.onFilterChange(value)
                    }
                }
            }
        }

        interface DataObserver
        {
            fun onFilterChange(value: Int)
        }
    }

    data class Channel(val id: Int, val name: String, val slots: Int)

    companion object
    {
        // One palette is shared by the button adapter and the stats adapter.
        val COLORS = intArrayOf(0xffef5350.toInt(), 0xb3f06292.toInt(), 0xb32196f3.toInt(), 0xb3ba68c8.toInt(), 0xb343a047.toInt(), 0x7fffffff.toInt())
    }
}
