package tv.zaltato.android.v2.ui.right.balance

import android.content.Context
import android.util.AttributeSet
import tv.zaltato.android.v2.ui.right.RightRowCard

open class BalanceCardMini @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : RightRowCard(context, attrs, defStyleAttr) {

    /**
     * Stays null until bind is called.
     */
    private var mCardData: BalanceRowDriver.BalanceMiniData? = null

    /**
     * Each call replaces the previously bound data.
     */
    fun bind(data: BalanceRowDriver.BalanceMiniData) {
        mCardData = data
    }

    // Only the bonus subclass reports data; a plain mini card has none.
    override fun getData(): Any? = if (this is BalanceCardBonus) 0 else null
}
