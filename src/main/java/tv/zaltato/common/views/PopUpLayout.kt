/*
 * A vertical LinearLayoutCompat whose width follows its widest child, margins included, rather
 * than the parent's width.
 */
package tv.zaltato.common.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.MarginLayoutParamsCompat

class PopUpLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?,
) : LinearLayoutCompat(context, attrs) {


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var maxChildWidth = 0
        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            // The children are measured without limits, with the parent's sizes passed only as
            // hints, so each one reports its natural width.
            childView.measure(
                View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(heightMeasureSpec), View.MeasureSpec.UNSPECIFIED))
            // A child without margin layout params counts zero for both margins.
            val childWidth = childView.measuredWidth + ((childView.layoutParams as? ViewGroup.MarginLayoutParams)?.run {
                MarginLayoutParamsCompat.getMarginStart(this)
            } ?: 0) + ((childView.layoutParams as? ViewGroup.MarginLayoutParams)?.run {
                MarginLayoutParamsCompat.getMarginEnd(this)
            } ?: 0)
            if (childWidth > maxChildWidth) maxChildWidth = childWidth
        }

        // That width plus the layout's padding, with the parent's mode, becomes the layout's width spec.
        super.onMeasure(
            View.MeasureSpec.makeMeasureSpec(maxChildWidth + paddingLeft + paddingRight, View.MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec)

    }
}
