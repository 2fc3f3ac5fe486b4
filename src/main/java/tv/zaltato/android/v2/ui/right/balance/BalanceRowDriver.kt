/*
 * Holds the left (reversed) and right balance row adapters and fills them once, on construction.
 * The "bonus" entry goes to the right list when bonusPay is set and to the left list otherwise.
 * The "ipay" entry always goes right. This matches the side on which each adapter's init places
 * the bonus card.
 */
package tv.zaltato.android.v2.ui.right.balance

import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.right.RightRowAdapter
import tv.zaltato.android.v2.ui.right.RightRowDriver

class BalanceRowDriver : RightRowDriver() {
    data class BalanceMiniData(val id: Long) {
        var type: String? = null
    }

    /**
     * The reversed adapter, which can only show the bonus card.
     */
    private val mLAdapter = BalanceRowAdapter(true)
    private val mRAdapter = BalanceRowAdapter(false)

    override val mLeftAdapter: RightRowAdapter
        get() = mLAdapter

    override val mRightAdapter: RightRowAdapter
        get() = mRAdapter

    init {
        val leftData = arrayListOf<BalanceMiniData>()
        val rightData = arrayListOf<BalanceMiniData>()
        for (i in 1..2) {
            val data = BalanceMiniData(i.toLong())
            when(i) {
                1-> {
                    data.type = "bonus"
                    if (MeData.payData.bonusPay) {
                        rightData.add(data)
                    } else {
                        leftData.add(data)
                    }
                }
                2-> {
                    data.type = "ipay"
                    rightData.add(data)
                }
            }
        }
        mLAdapter.setData(leftData)
        mRAdapter.setData(rightData)
    }
}
