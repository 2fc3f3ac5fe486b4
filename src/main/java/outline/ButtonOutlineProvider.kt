package outline

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import tv.zaltato.android.ui.wizard.WizardLayoutButton

/** The K3 wizard button's outline (its shadow and clip): the rounded path the button builds in onSizeChanged. */
class ButtonOutlineProvider(private val button: WizardLayoutButton) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        if (button.path.isEmpty || !button.path.isConvex) outline.setRect(0, 0, view.width, view.height)
        else outline.setConvexPath(button.path)
    }
}
