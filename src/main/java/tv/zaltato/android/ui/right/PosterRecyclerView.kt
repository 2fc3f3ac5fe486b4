/*
 * A horizontal poster row in reversed order, so adapter position 0 sits at the end of the row. A
 * spacing decoration separates the posters, and touches on empty space pass through. The adapter
 * callbacks and the item animator both receive this view at construction. posterChange is lateinit
 * and must be assigned before it is read.
 */
package tv.zaltato.android.ui.right

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import forms.BaseFormLayout
import forms.PosterAdapter
import forms.PosterAdapterCallbacks
import forms.PosterItemAnimator
import kotlin.math.roundToInt

/**
 * Блок с постерами во вью
 * */
class PosterRecyclerView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet?,
) : RecyclerView(context, attrs) {
  lateinit var posterChange: BaseFormLayout<*>.PosterChange

  var onActive: ((value: Any) -> Unit)? = null
  var fillData = false

  init {
    adapter = PosterAdapter(
      PosterAdapterCallbacks(this@PosterRecyclerView)
    )
    layoutManager = LinearLayoutManager(context, HORIZONTAL, true)
    addItemDecoration(PosterSpacingDecoration())
    itemAnimator = PosterItemAnimator(this)
  }



  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(e: MotionEvent): Boolean {
    if (e.action == MotionEvent.ACTION_DOWN) {
      // An ACTION_DOWN on empty space returns false, so this view does not claim the gesture and
      // it goes to views behind. A touch that starts on a poster is handled normally.
      if (findChildViewUnder(e.x, e.y) == null) return false
    }
    return super.onTouchEvent(e)
  }

  inner class PosterSpacingDecoration : ItemDecoration() {
    /**
     * 4 dp converted to pixels, e.g. a density of 2.0 gives 8 px.
     */
    val spacing = (this@PosterRecyclerView.resources.displayMetrics.density * 4).roundToInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
      super.getItemOffsets(outRect, view, parent, state)
      // A single item gets no extra offset.
      if (state.itemCount <= 1) return

      outRect.left += spacing
      // Every item gets left spacing; only items other than position 0 also get right spacing.
      // With 8 px, position 0 has 8 px on its left, and neighbours among the other items are 16 px
      // apart.
      outRect.right += spacing * if (parent.getChildAdapterPosition(view) != 0) 1 else 0
    }
  }
}
