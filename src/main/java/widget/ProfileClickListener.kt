package widget

import android.view.View
import tv.zaltato.android.ui.right.profile.ProfileLayout

/** The profile form's account button: 0 changes the profile ([hasProfiles]) or removes the account. */
class ProfileClickListener(private val hasProfiles: Boolean, private val layout: ProfileLayout, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> layout.onAccountButtonClick(hasProfiles, view)
        }
    }
}
