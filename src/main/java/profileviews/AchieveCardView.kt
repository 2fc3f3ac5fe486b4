/*
 * Shows one achievement as a card with its title, description and reward stacked vertically. The
 * three text views are built once in init, and setData only refills their text, so the same card
 * can be bound again to another ProfileModel.Achieve.
 */
package profileviews

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import card.CardChild
import tv.zaltato.android.R
import tv.zaltato.android.ui.right.profile.ProfileModel

/** An achievement's card in the profile form's row: its title, description, progress and reward. */
class AchieveCardView(context: Context) : CardChild(context) {
    private val title = TextView(context).apply { textSize = 14f }
    private val description = TextView(context).apply { textSize = 12f }
    private val reward = TextView(context).apply { textSize = 12f }

    init {
        // 8 dp turned into pixels and truncated toward zero, e.g. density 1.5 gives 12 px on every
        // side.
        val pad = (8 * resources.displayMetrics.density).toInt()
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(title)
            addView(description)
            addView(reward)
        })
    }

    fun setData(achieve: ProfileModel.Achieve) {
        title.text = achieve.title
        description.text = achieve.description
        // The money is divided by 100f, so it keeps its fraction, e.g. 250 becomes 2.5.
        reward.text = resources.getString(R.string.profile_achieve_reward, achieve.reward.money / 100f, achieve.reward.bonus / 100)
    }
}
