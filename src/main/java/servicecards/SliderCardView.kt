/*
 * Draws the extra-screens card and keeps it in step with a SliderView held only weakly. Setting
 * data pushes max and current into the slider. The slider's changes write the count back into data
 * and redraw both the card and its parent's button. Opening the card shows or hides the slider.
 * Data set before setSlider never reaches the slider, since only the data setter copies max and
 * current into it.
 */
package servicecards

import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.widget.FrameLayout
import card.CardChild
import java.lang.ref.WeakReference
import kotlin.math.roundToInt
import tv.zaltato.android.R
import tv.zaltato.android.ui.right.services.ServiceRowCardLayout
import tv.zaltato.android.ui.right.services.ServicesLayout

/** The extra screens' card: how many are chosen on its [SliderView] and their price. */
class SliderCardView(context: Context) : CardChild(context) {

    private var slider: WeakReference<SliderView>? = null

    var data: ServicesLayout.RowDataStreams? = null
        set(value) {
            field = value
            slider?.get()?.let { it.max = value?.max ?: 0; it.value = value?.current ?: 0 }
            invalidate()
        }

    /**
     * The price is per screen times the chosen count: 5000 kopecks for 2 screens gives 10000,
     * shown as "100 UAH".
     */
    val priceText: String? get() = data?.let { PriceCardView.price(context, it.price * it.current) }

    /** The slider shows while the card is open. */
    override var openFraction: Float
        get() = super.openFraction
        set(value) {
            super.openFraction = value
            slider?.get()?.visibility = if (value > 0f) View.VISIBLE else View.GONE
        }

    /** The slider takes the card's middle, under the title. */
    fun setSlider(slider: WeakReference<SliderView>) {
        this.slider = slider
        (slider.get()?.layoutParams as? FrameLayout.LayoutParams)?.topMargin = (40 * resources.displayMetrics.density).roundToInt()
        slider.get()?.onChange = { count ->
            data?.current = count
            invalidate()
            (parent as? ServiceRowCardLayout)?.invalidateButton()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val data = data ?: return
        drawTexts(canvas, resources.getString(R.string.service_streams_title), "${data.current} / ${data.max}")
    }
}
