/*
 * Overrides focus search for a layout that holds a learnContainer. While that container is
 * visible, moving up from any WizardLayoutButton goes to learnContainer. From a WizardLearnPlayer,
 * moving left goes to the refusing view, and moving right or down goes to promo.
 */
package tv.zaltato.android.ui.wizard

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import tv.zaltato.android.R

class Wizard6Constraint constructor(
    context: Context,
    attrs: AttributeSet?
): ConstraintLayout(context, attrs) {

    override fun focusSearch(focused: View?, direction: Int): View? {

        val learnContainer = findViewById<View>(R.id.learnContainer)
        if (learnContainer?.visibility == View.VISIBLE) {
            if (focused is WizardLayoutButton && direction == View.FOCUS_UP)
                return learnContainer
            if (focused is WizardLearnPlayer) {
                when(direction) {
                    View.FOCUS_LEFT ->
                        return findViewById(R.id.refusing)
                    View.FOCUS_RIGHT, View.FOCUS_DOWN ->
                        return findViewById(R.id.promo)
                }
            }
        }
        // Every other case falls back to ConstraintLayout's normal search, including a missing or
        // hidden learnContainer and other directions.
        return super.focusSearch(focused, direction)
    }
}
