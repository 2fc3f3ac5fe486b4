package tv.zaltato.android.ui.right

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.children
import poster.Poster

/*
* Кастомный FrameLayout, обертка для РАЗМЕЩЕНИЯ В НЕМ ФОРМ, т.е "плашки"
*
* нужен, т.к.
* 1. чтобы выстроить фокус по форме при нажатии в любой из элементов правого блока (на плашку) (в приоритете сначала верхние ui, а потом поиск с помощью focusSearch
* */
class FormView @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet?,
) : FrameLayout(context, attrs) {

	var onPosterLeaveFocus: ((dir: Int) -> View?)? = null
	var onFocusSearch: ((focused: View?, direction: Int) -> View?)? = null


	override fun focusSearch(focused: View?, direction: Int): View? {
		// A Poster leaving in any direction except left asks onPosterLeaveFocus first. Everything
		// else asks onFocusSearch. A non-focusable result falls back to the default search.
		if (focused is Poster && direction != FOCUS_LEFT) {
			val nextView = onPosterLeaveFocus?.invoke(direction)

			if (nextView != null && nextView.isFocusable) {
				return nextView
			}
			return super.focusSearch(focused, direction)
		} else {
			val nextView = onFocusSearch?.invoke(focused, direction)

			if (nextView != null && nextView.isFocusable) {
				return nextView
			} else if (nextView is ViewGroup) {
				var find: View? = null

				// Takes the first focusable direct child. Nested descendants are not searched.
				for (child in nextView.children) {
					if (!child.isFocusable) continue

					if (find != null) break

					find = child
				}

				if (find != null) return find
			}
		}

		return super.focusSearch(focused, direction)
	}
}
