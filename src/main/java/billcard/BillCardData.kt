package billcard

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import tv.zaltato.android.ui.right.bill.BillModel

/**
 * A way to pay in the bill form's row of cards: its title, text and icon, and for iPay the user's
 * status there, the saved cards (the first is the one charged) and what inviting, adding a card
 * (given what to do with the new card) and removing the first card (given what to do after) do.
 */
class BillCardData(@StringRes val title: Int, val text: String?, @DrawableRes val icon: Int) {
    var status: BillModel.IPayStatus? = null
    var cards: ArrayList<BillModel.IPayCard>? = null
    var onInvite: (() -> Unit)? = null
    var onAdd: (((BillModel.IPayCard) -> Unit) -> Unit)? = null
    var onRemove: ((() -> Unit) -> Unit)? = null
}
