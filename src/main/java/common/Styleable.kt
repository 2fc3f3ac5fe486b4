package common

import tv.zaltato.android.R

/** The attribute sets the Hilt views read, in the index order of their readers (R.styleable inlined). */
object Styleable {
    /** badge colour, badge text, keep dimmed, icon, self focus, shape mode, text. */
    @JvmField
    val IconButton = intArrayOf(R.attr.badgeColor, R.attr.badgeText, R.attr.keepDimmed, R.attr.picture, R.attr.selfFocus, R.attr.shapeMode, R.attr.textRes)
}
