package card

/**
 * One card of a form's row ([tv.zaltato.android.ui.right.row.RowRecyclerView]): its id, whether
 * the user has it selected, and the data its [BaseCardLayout] shows. With [cardSelectMode] 1 the
 * card is one of a choice (selecting it drops the other mode-1 cards of the row); with 0 it is
 * selected on its own.
 */
class CardItem(val id: Long, var selected: Boolean, val data: Any?) {
    var cardSelectMode = 0
}
