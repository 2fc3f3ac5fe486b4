package listeners

import android.view.View
import androidx.fragment.app.Fragment
import tv.zaltato.android.R

/** A click on a screen's row (its focused item): kind 3, the media info's row, hands focus to the play button. */
class RowClickListener(private val kind: Int, private val fragment: Fragment) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.view?.findViewById<View>(R.id.buttonPlay)?.requestFocus()
    }
}
