/*
 * Extends the Row view with guide display state. show, focused and oldFraction notify each softly
 * held listener only when the value actually changes, while epgTime is a plain field with no
 * notification. A listener whose referent was cleared yields null from get() and is skipped, but
 * it stays in the list.
 */
package tv.zaltato.epg

import android.content.Context
import android.util.AttributeSet

import guide.EpgStateListener

import java.lang.ref.SoftReference
import java.util.ArrayList

import tv.zaltato.module.row.v2.Row

class EpgRecycler(
    context: Context,
    attrs: AttributeSet?,
) : Row(context, attrs) {

    // Softly held listeners notified about state changes
    private val listeners = ArrayList<SoftReference<EpgStateListener>>()

    var show = true
        set(value) {
            if (field != value) {
                field = value
                for (listener in listeners) listener.get()?.onShowChanged(value)
            }
        }
    /**
     * Starts at the wall-clock time when the view is constructed.
     */
    var epgTime = System.currentTimeMillis()
    var focused = false
        set(value) {
            if (field != value) {
                field = value
                for (listener in listeners) listener.get()?.onFocusedChanged(value)
            }
        }
    var oldFraction = 0f
        set(value) {
            if (field != value) {
                field = value
                for (listener in listeners) listener.get()?.onFractionChanged(value)
            }
        }
}
