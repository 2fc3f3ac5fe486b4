/*
 * Widens a vertical-or-horizontal LinearLayoutCompat to fit its widest child.
 */
package tv.zaltato.android.ui.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.LinearLayoutCompat

class  PopUpLayout : LinearLayoutCompat {

    constructor (context : Context, attrs : AttributeSet?) : super (
                              context , attrs)

    /**
     * Each child is measured with the parent's sizes as hints but UNSPECIFIED mode, so it reports
     * its natural size; start and end margins are added and the largest sum is kept.
     */
    override fun onMeasure (widthMeasureSpec : Int, heightMeasureSpec : Int) {
        val childCount =         childCount
        var cw = 0
        repeat(          childCount        )
        {
            val v = getChildAt       (  it  )
               v  .measure(MeasureSpec    .
                     makeMeasureSpec (
                         MeasureSpec .
                         getSize(widthMeasureSpec)
                                 , MeasureSpec
                 .UNSPECIFIED),
                                       MeasureSpec.
                      makeMeasureSpec(
                         MeasureSpec .
                         getSize (heightMeasureSpec)
                                 , MeasureSpec
                 .UNSPECIFIED))
            val width = v .measuredWidth +
                    ((v   .layoutParams
                       as? MarginLayoutParams)
                                        ?.marginEnd
                                         ?: 0      ) +
                   ((v    .layoutParams
                           as? MarginLayoutParams)
                                         ?.marginStart     ?: 0)
            if (width > cw) cw =  width }
         // The widest child plus horizontal padding becomes the width, under the parent's own
         // width mode; height is passed through unchanged.
         super.onMeasure(MeasureSpec.
                    makeMeasureSpec(cw + paddingLeft + paddingRight, MeasureSpec
                                         .getMode(widthMeasureSpec)),heightMeasureSpec)
    }
}
