/*
 * Row driver pairing two ServicesSecondAdapter instances, created with true for the left side and
 * false for the right side.
 */
package tv.zaltato.android.v2.ui.right.services

import tv.zaltato.android.v2.ui.right.RightRowDriver

class ServicesRowDriverSecond() : RightRowDriver() {
    override val mLeftAdapter: ServicesSecondAdapter = ServicesSecondAdapter(true)
    override val mRightAdapter: ServicesSecondAdapter = ServicesSecondAdapter(false)
}
