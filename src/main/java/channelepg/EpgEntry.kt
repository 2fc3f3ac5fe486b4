package channelepg

import tv.zaltato.android.internal.EpgItem

/** A programme as a list row draws it: focused, highlighted, with its watched progress or not. */
class EpgEntry(val item: EpgItem) {
    var focused = false
    var highlighted = false
    var showProgress = false
}
