package styleable

import tv.zaltato.android.R

/** The K3 views' attribute arrays (read by index, in the order of the attributes' ids). */
object InputStyleables {
    /** radiusLeftBottom, radiusLeftTop, radiusRightBottom, radiusRightTop, ratioFixed, showGradient. */
    val wizardLayoutButton: IntArray get() = R.styleable.WizardLayoutButton
}
