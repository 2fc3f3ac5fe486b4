/*
 * Builds the profile step of the login wizard by placing one ProfileItem per available account in
 * a ConstraintLayout. The items are stacked down a column, and the first one gets focus. Clicking
 * an item selects that account in Auth after a short delay, or shows a message when the item's
 * index is negative.
 */
package tv.zaltato.android.activity.wizard_login

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar

import tv.zaltato.android.R
import tv.zaltato.android.data.Auth

class ProfileFragment : Fragment(), View.OnClickListener {

    override fun onClick(v: View?) {
        when (v) {
            is ProfileItem -> {
                val selectedIndex = (v.getIndex())
                if (selectedIndex >= 0) {
                    // Selection runs 200 ms later on the main thread instead of inside the click
                    // callback.
                    Handler(Looper.getMainLooper()).postDelayed({
                        Auth.selectAccount(selectedIndex);
                    }, 200);
                } else {
                    view?.let {
                        Snackbar.make(requireView(), "Not Select Index ", Snackbar.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.v2_login_wizard_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val inflater = LayoutInflater.from(context);
        val layout = view.findViewById<ConstraintLayout>(R.id.content);
        // Offsets are given in dp and converted to pixels, so at density 2 the items start 768 px
        // from the left and 608 px from the top.
        val startX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 384f, resources.displayMetrics)
        val startY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 304f, resources.displayMetrics)

        val intStartX = startX.toInt()
        var intStartY = startY.toInt()

        for ((i, data) in Auth.getAvailableAccounts().withIndex()) {
            val item = (inflater.inflate(R.layout.v2_login_wizard_profile_item, layout, false) as ProfileItem)
            item.setOnClickListener(this);
            val layoutParams = item.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.topMargin = intStartY
            layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.leftMargin = intStartX;
            // Each item's top margin is the previous margin plus the previous item's layout
            // height, so with 100 px items at density 2 the second item sits at 708 px.
            intStartY += layoutParams.height;
            item.bind(data, i);
            layout.addView(item)

            // Only the first account's item asks for focus, so initial focus lands at the top of
            // the column.
            if (i == 0){
                item.requestFocus();
            }
        }
    }
}
