package tagviews

import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView

/** Marks a tag list activated while one of its tags holds focus. */
class TagFocusListener(private val list: RecyclerView) : ViewTreeObserver.OnGlobalFocusChangeListener {
    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        list.isActivated = newFocus != null && newFocus.parent === list
    }
}
