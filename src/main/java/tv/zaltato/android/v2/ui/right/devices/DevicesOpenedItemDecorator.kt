/*
 * Draws a column of seven short weekday names along the right edge of the RecyclerView, starting
 * from the locale's first day of the week. The available height is split into seven equal rows,
 * with each label centred in the last 32dp strip. It also adds an 8dp right gap after each item
 * except the first.
 */
package tv.zaltato.android.v2.ui.right.devices

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormatSymbols
import java.util.Calendar
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.utils.Typefaces

class DevicesOpenedItemDecorator(context: Context) : RecyclerView.ItemDecoration() {
    private val mDp: Float
    private val mPaint: Paint

    private val mWeekDays: Array<String>

    init {
        mDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f,
                context.resources.displayMetrics)

        mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mPaint.color = 0xffffffff.toInt()
        mPaint.alpha = (.3f * 255).toInt()
        mPaint.typeface = Typefaces.getTypefase(true)
        mPaint.textSize = 14 * mDp

        // Starts the calendar on the locale's first weekday. Each array slot reads the current day
        // and then advances one, giving seven consecutive days, e.g. Mon to Sun for a Monday-first
        // locale. Calendar.DAY_OF_WEEK values 1 to 7 index shortWeekdays directly.
        mWeekDays = Calendar.getInstance(AppSingleton.getLocale()).run {
            set(Calendar.DAY_OF_WEEK, firstDayOfWeek)

            val shortWeekdays = DateFormatSymbols(AppSingleton.getLocale()).shortWeekdays
            Array(7) {
                shortWeekdays[get(Calendar.DAY_OF_WEEK).also { add(Calendar.DAY_OF_WEEK, 1) }]
                        .capitalize()
            }
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val p = parent.getChildAdapterPosition(view)

        // Position 0 and views with no adapter position (-1) get no gap.
        if (p > 0 && p < state.itemCount)
            outRect.right = (8 * mDp).toInt()
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)

        // Row height is the clip height minus 16dp and the vertical padding, divided by 7.
        val labelLayoutHeight = (c.clipBounds.height() - 16 * mDp - parent.paddingTop - parent.paddingBottom) / 7
        var top = parent.paddingTop.toFloat()
        // Left edge of the 32dp strip that holds the labels.
        val right = c.clipBounds.right - 32 * mDp

        for (i in 0 until 7) {
            // Centred horizontally in the strip, with the baseline 8dp above the bottom of its
            // row.
            c.drawText(
                    mWeekDays[i],
                    right + (32 * mDp - (mPaint.measureText(mWeekDays[i]))) / 2,
                    (top + labelLayoutHeight - 8 * mDp),
                    mPaint)

            top += labelLayoutHeight
        }
    }
}
