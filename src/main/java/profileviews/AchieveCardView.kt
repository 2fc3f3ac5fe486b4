package profileviews

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import card.CardChild
import tv.zaltato.android.ui.right.profile.ProfileModel

/** An achievement's card in the profile form's row: its title, description and reward. */
class AchieveCardView(context: Context) : CardChild(context) {
    private val text = TextView(context).apply {
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
    }

    init {
        addView(text, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP))
    }

    fun setData(achieve: ProfileModel.Achieve) {
        text.text = "${achieve.title}\n${achieve.description}\n+${achieve.reward.money} / +${achieve.reward.bonus}"
    }
}
