package tv.zaltato.android.ui.right

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** пустая вью для хранения фокуса, недоступен для взаимодействия */
class FocusView @JvmOverloads constructor(
  context: Context?,
  attrs: AttributeSet?,
) : View(context, attrs) {
  init {
    // Focusable so it can hold focus. It has no click handling of its own.
    isFocusable = true
  }
}
