package servicecards

import android.content.Context
import android.graphics.Canvas
import androidx.appcompat.app.AlertDialog
import card.CardChild
import model.DurationUnits
import tv.zaltato.android.R

/** The suspension's card: whether the service is paused; its click asks first. */
class SuspendCardView(context: Context) : CardChild(context) {

    var data: DurationUnits.RowDataSuspending? = null
        set(value) {
            field = value
            invalidate()
        }

    /** Asks whether to pause (or resume) the service; on yes tells the data and calls [done]. */
    fun onCardClick(done: () -> Unit) {
        val data = data ?: return
        val on = data.state.suspended.value != true
        AlertDialog.Builder(context)
            .setMessage(if (on) R.string.service_dialog_message_pause_start else R.string.service_dialog_message_pause_stop)
            .setPositiveButton(if (on) R.string.services_suspend_dialog_positive_start else R.string.services_suspend_dialog_positive_stop) { _, _ ->
                data.onChange?.invoke(on)
                done()
            }
            .setNegativeButton(R.string.dialog_no, null)
            .show()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val data = data ?: return
        drawTexts(canvas, resources.getString(R.string.service_suspend_title), resources.getString(
            if (data.state.suspended.value == true) R.string.service_card_suspended else R.string.service_suspend_len))
    }
}
