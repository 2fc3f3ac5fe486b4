/*
 * Row driver whose left and right adapters are both ServicesMiniAdapter, created with true and
 * false.
 */
package tv.zaltato.android.v2.ui.right.services

import tv.zaltato.android.v2.ui.right.RightRowDriver

class ServicesRowDriverMini : RightRowDriver() {
    override val mLeftAdapter = ServicesMiniAdapter(true)
    override val mRightAdapter = ServicesMiniAdapter(false)
}
