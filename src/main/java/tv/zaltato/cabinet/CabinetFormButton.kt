package tv.zaltato.cabinet

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton

/**
 * Only the XML inflation constructor is provided.
 */
class CabinetFormButton(
    context: Context, attrs: AttributeSet?
) : MaterialButton(context, attrs) {
    /** Lays the button out again after its parent or anchor has moved. */
    fun layoutAsNewParent() = requestLayout()
}
