/*
 * Builds a payment-method card for the bill form's row: a padded vertical column holding a 32 dp
 * icon, a 16 sp title and a 12 sp text. The column is filled each time data is set.
 */
package billcard

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import card.CardChild

/** The card of a way to pay ([data]) in the bill form's row: its icon, title and text. */
open class CardStackLayout(context: Context) : CardChild(context) {
    private val dp = resources.displayMetrics.density
    protected val icon = ImageView(context)
    protected val title = TextView(context).apply { textSize = 16f }
    protected val text = TextView(context).apply { textSize = 12f }

    open var data: BillCardData? = null
        set(value) {
            field = value
            // A null value is stored, but the icon, title and text keep showing the previous card.
            value ?: return
            icon.setImageResource(value.icon)
            title.setText(value.title)
            text.text = value.text
        }

    init {
        // Padding is 12 dp on each side, so at density 2 it is 24 px.
        val pad = (12 * dp).toInt()
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(icon, LinearLayout.LayoutParams((32 * dp).toInt(), (32 * dp).toInt()))
            addView(title)
            addView(text)
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
    }
}
