package styleables

import tv.zaltato.android.R

/** The attribute sets the K3 right panel's views read, in the index order of their readers (ascending ids). */
object InputStyleables {
    /** 0 the hint (read by the EditText itself), 1 end button kind, 2 end button icon, 3 leading icon. */
    @JvmField
    val PROFILE_INPUT_LAYOUT = intArrayOf(android.R.attr.hint, R.attr.endButton, R.attr.endButtonIcon, R.attr.icon)

    /** 0 how far the next card peeks in. */
    @JvmField
    val RowRecyclerView = intArrayOf(R.attr.cardPeekHeight)

    /** radiusLeftBottom, radiusLeftTop, radiusRightBottom, radiusRightTop, ratioFixed, showGradient (WizardLayoutButton). */
    val wizardLayoutButton: IntArray get() = R.styleable.WizardLayoutButton
}
