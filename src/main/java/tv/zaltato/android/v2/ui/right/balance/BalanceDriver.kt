/*
 * Runs the balance panel on the right side. Construction installs its form, posters adapter and an
 * initial poster of type 0. The opened content copies the form's type when it is created and again
 * whenever the poster changes.
 */
package tv.zaltato.android.v2.ui.right.balance

import android.content.Context
import android.view.ViewGroup
import tv.zaltato.android.v2.ui.right.RightDriver
import tv.zaltato.android.v2.ui.right.RightOpenedContent
import tv.zaltato.android.v2.ui.right.RightRowDriver
import tv.zaltato.android.v2.ui.right.RightData

class BalanceDriver(contex: Context) : RightDriver(contex), RightData.Observer
{
    private val mFirstRow = BalanceRowDriver()

    init
    {
        form = BalanceForm(contex)
        postersAdapter = BalancePostersAdapter()
        form!!.setPoster(BalancePoster(contex).apply { type = 0 })
    }

    override fun getOpenedContent(): RightOpenedContent?
    {
        return BalanceOpenedContent(context).apply { setType((form as BalanceForm).type) }
    }

    override fun getAnalyticsName(): String
    {
        return "bill"
    }

    override fun onPosterChanged()
    {
        (mOpenedContent as BalanceOpenedContent?)?.setType((form as BalanceForm).type)
    }

    // Only index 0 yields a row, and it is always the same instance, re-created for the given
    // parent; every other index returns null, which ends the rows.
    override fun createRow(index: Int, parent: ViewGroup, dividerX: Int): RightRowDriver? = when (index)
    {
        0 ->
        {
            mFirstRow.create(parent, dividerX)
            mFirstRow
        }
        else -> null
    }

}
