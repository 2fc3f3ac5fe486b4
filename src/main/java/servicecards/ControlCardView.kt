/*
 * Draws the pause and archive service card and places and wires the two SwitchCompat views its
 * owner hands in. The switches are held by weak references, so each use goes through get() and is
 * skipped once they are gone. Setting data syncs the switches from pauseState and archiveState.
 * The switches are shown only while openFraction is above zero. A toggle stores the archive state
 * in data and passes both switch states to data.onChange.
 */
package servicecards

import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.SwitchCompat
import card.CardChild
import java.lang.ref.WeakReference
import kotlin.math.roundToInt
import tv.zaltato.android.R
import tv.zaltato.android.ui.right.services.ServicesLayout

/** The pause (time shift) and archive (catch-up) card, with a switch for each while open. */
class ControlCardView(context: Context) : CardChild(context) {

    private var pause: WeakReference<SwitchCompat>? = null
    private var archive: WeakReference<SwitchCompat>? = null

    var data: ServicesLayout.RowDataPauseArchive? = null
        set(value) {
            // data is cleared while the switches are set, so their change listeners return early
            // instead of reporting the new states back through onChange.
            field = null
            pause?.get()?.isChecked = value?.pauseState == true
            archive?.get()?.isChecked = value?.archiveState == true
            field = value
            invalidate()
        }

    val priceText: String? get() = data?.let { PriceCardView.price(context, it.price) }

    /** The switches show while the card is open. */
    override var openFraction: Float
        get() = super.openFraction
        set(value) {
            super.openFraction = value
            val visibility = if (value > 0f) View.VISIBLE else View.GONE
            pause?.get()?.visibility = visibility
            archive?.get()?.visibility = visibility
        }

    fun setControlPause(view: WeakReference<SwitchCompat>) {
        pause = view
        // The tops are in dp, e.g. 48 and 88 at density 2 become 96 and 176 px. The view's
        // layoutParams must already be FrameLayout.LayoutParams, or the cast in place throws.
        place(view.get(), 48, R.string.service_card_pause)
    }

    fun setControlArchive(view: WeakReference<SwitchCompat>) {
        archive = view
        place(view.get(), 88, R.string.service_card_arch)
    }

    private fun place(view: SwitchCompat?, top: Int, text: Int) {
        view ?: return
        (view.layoutParams as FrameLayout.LayoutParams).topMargin = (top * resources.displayMetrics.density).roundToInt()
        view.setText(text)
        view.setOnCheckedChangeListener { _, _ ->
            val data = data ?: return@setOnCheckedChangeListener
            data.archiveState = archive?.get()?.isChecked == true
            data.onChange?.invoke(pause?.get()?.isChecked == true, data.archiveState)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        data ?: return
        drawTexts(canvas, resources.getString(R.string.service_card_pause), resources.getString(R.string.service_card_arch))
    }
}
