/*
 * Draws one week of device activity as a grid of 7 day rows by 24 hour columns, with each hour
 * split into four quarter-hour slots filled in the colour mapped to that slot's value, and the
 * week's date range written underneath. bind picks the week, the colour table and the starting
 * filter from a DevicesOpenedContent.Data and registers this view as its observer. Filter changes
 * then arrive through onFilterChange and only trigger a redraw.
 */
package tv.zaltato.android.v2.ui.right.devices

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.SparseIntArray
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import java.text.SimpleDateFormat
import java.util.Date
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.utils.Typefaces

class DevicesOpenedStatView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) :
  View(context, attrs, defStyleAttr), DevicesOpenedContent.Data.DataObserver {
  /**
   * Pixels per density-independent pixel; every size in this view is written as a multiple of it.
   */
  private val mDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
  private val mPaintSlot: Paint
  private val mPaint: Paint
  private var mData: DevicesOpenedContent.Data? = null
  private var mWeek: DevicesOpenedContent.Week? = null
  private var mColors: SparseIntArray? = null
  private var mWeekString = ""
  /**
   * Slot value to show; zero or below leaves every non-empty slot eligible.
   */
  private var mFilter = -1

  init {
    mPaintSlot = Paint()
    mPaintSlot.color = 0x7700FF00
    mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    mPaint.color = Color.WHITE
    mPaint.typeface = Typefaces.getTypefase(true)
    mPaint.textSize = 14 * mDp
    layoutParams = ViewGroup.LayoutParams((288 * mDp).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
  }

  override fun onFilterChange(value: Int) {
    mFilter = value
    invalidate()
  }

  /**
   * Unregisters from the previous data before registering with the new one, so a recycled view
   * stops getting filter callbacks from a week it no longer shows.
   */
  private fun setMData(value: DevicesOpenedContent.Data) {
    mData?.unregisterObserver(this)
    mData = value
    mData?.registerObserver(this)
  }

  fun bind(data: DevicesOpenedContent.Data, position: Int, colors: SparseIntArray) {
    setMData(data)
    // Indexes weeks from the end, so position 0 shows the last week in the array.
    mWeek = data.weeks.valueAt(data.weeks.size() - position - 1)
    mColors = colors
    mFilter = data.filter
    // firstDay is in seconds, hence the multiplication by 1000; the end date adds 6 days of 86400
    // seconds.
    mWeekString = "${SimpleDateFormat("dd MMM", AppSingleton.getLocale()).format(Date(mWeek!!.firstDay * 1000))} - ${SimpleDateFormat(
      "dd MMM yyyy",
      AppSingleton.getLocale()
    ).format(Date((mWeek!!.firstDay + 86400 * 6) * 1000))}"
    // Strips dots, such as those some locales put after abbreviated month names.
    mWeekString = mWeekString.replace(".", "")
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // Keeps 16dp at the bottom for the date label; for example, 288dp wide gives cellWidth 12dp
    // and slotWidth 3dp.
    val cellHeight = (height - 16 * mDp) / 7f
    val cellWidth = width / 24f
    val slotWidth = cellWidth / 4f
    for (i in 0 until 7) {
      mPaint.color = Color.WHITE
      mPaint.alpha = (0.3f * 255).toInt()
      for (j in 0 until 24) {
        canvas.drawLine(cellWidth * j + mDp, cellHeight * i + cellHeight - 2 * mDp, cellWidth * j + cellWidth - mDp, cellHeight * i + cellHeight - 2 * mDp, mPaint)
        // A missing day still gets its hour underline but no slots.
        mWeek?.days?.get(i) ?: continue
        val day = mWeek!!.days[i]!!
        // each hour cell is split into four quarter-hour slots
        for (k in 4 * j until 4 * j + 4) {
          val slot = day.stats[k]
          val slotLeft = cellWidth * j + slotWidth * (k - 4 * j)
          // Non-positive slot values are never drawn.
          if (slot > 0 && (mFilter <= 0 || slot == mFilter)) {
            // Is null when no colour table is bound; a value with no entry reads as 0.
            val slotColor = mColors?.get(slot)
            if (slotColor != null && slotColor != 0 && mFilter != 0) {
              mPaintSlot.color = slotColor
              canvas.drawRect(slotLeft, cellHeight * i + 2 * mDp, slotLeft + slotWidth, cellHeight * i + cellHeight - 4 * mDp, mPaintSlot)
            } else if (slotColor == 0) {
              mPaintSlot.color = mColors!![0]
              canvas.drawRect(slotLeft, cellHeight * i + 2 * mDp, slotLeft + slotWidth, cellHeight * i + cellHeight - 4 * mDp, mPaintSlot)
            }
          }
        }
      }
    }
    mPaint.color = Color.WHITE
    mPaint.alpha = 128
    // Centres the label horizontally, with its baseline 2dp above the bottom edge.
    canvas.drawText(mWeekString, (width - mPaint.measureText(mWeekString)) / 2, height - 2 * mDp, mPaint)
  }

}
