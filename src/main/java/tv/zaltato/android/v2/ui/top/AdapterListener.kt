/*
 * Declares a position-change callback whose default implementation always returns false.
 */
package tv.zaltato.android.v2.ui.top

interface AdapterListener {
    fun onPositionChange(old: Int, position: Int): Boolean = false
}
