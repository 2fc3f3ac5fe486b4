/*
 * Turns one card row into one of four service controls, chosen by the type of the value assigned
 * to `data`. It reuses a matching card child when one is found and otherwise rebuilds the views.
 * Each assignment walks the children from last to first, removes card children of other kinds and
 * any helper views the new kind does not use, then inserts a fresh card at index 0 and appends its
 * slider or switches. Cards get only weak references to those helpers, so the layout's own child
 * list is what keeps them alive. Focus search, button texts and button clicks all read back these
 * cards and helper views from the children.
 */
package tv.zaltato.android.ui.right.services

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.Keep
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.children
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.math.roundToInt
import card.BaseCardLayout
import card.CardChild
import tv.zaltato.android.R
import servicecards.ControlCardView
import model.DurationUnits
import servicecards.PriceCardView
import servicecards.SliderCardView
import servicecards.SliderView
import servicecards.SuspendCardView

@Keep
class ServiceRowCardLayout : BaseCardLayout {

    /**
     * Values of any other type are still stored but leave the children unchanged.
     */
    override var data: Any? = null
        set(value) {
            field = value
            when (value) {
                is ServicesLayout.RowDataMini -> {
                    var hasPriceRow = true
                    // Walking from the last index down means removeViewAt(i) never shifts a child
                    // that has not been visited yet. The break leaves every child below the
                    // matching card untouched. Children that are none of CardChild, SliderView or
                    // SwitchCompat are always kept.
                    loop@ for (i in childCount - 1 downTo 0) {
                        val child = getChildAt(i)
                        when (child) {
                            is CardChild -> {
                                if (child is PriceCardView) {
                                    child.data = value
                                    hasPriceRow = false
                                    break@loop
                                }
                                // A card child of a different kind is dropped, so only one card
                                // kind stays above the match.
                                removeViewAt(i)
                            }
                        }
                        when (child) {
                            is SliderView -> removeViewAt(i)
                        }
                        when (child) {
                            is SwitchCompat -> removeViewAt(i)
                        }
                    }
                    // When no price card was found, a new one goes to index 0, beneath the helper
                    // views appended later.
                    if (hasPriceRow) {
                        val priceCard = PriceCardView(context)
                        priceCard.data = value
                        addView(priceCard, 0)
                    }
                }
                is DurationUnits.RowDataSuspending -> {
                    var hasSuspendRow = true
                    loop@ for (i in childCount - 1 downTo 0) {
                        val child = getChildAt(i)
                        when (child) {
                            is CardChild -> {
                                if (child is SuspendCardView) {
                                    child.data = value
                                    hasSuspendRow = false
                                    break@loop
                                }
                                removeViewAt(i)
                            }
                        }
                        when (child) {
                            is SliderView -> removeViewAt(i)
                        }
                        when (child) {
                            is SwitchCompat -> removeViewAt(i)
                        }
                    }
                    if (hasSuspendRow) {
                        val suspendCard = SuspendCardView(context)
                        suspendCard.data = value
                        addView(suspendCard, 0)
                        // Texts are set only when a new suspend card is built, never when an
                        // existing one is reused. They are uppercased with the default locale
                        // because the constructors turn allCaps off.
                        button!!.setTexts(
                                context.getString(R.string.services_suspend_dialog_positive_start).uppercase(Locale.getDefault()),
                                context.getString(R.string.services_suspend_dialog_positive_stop).uppercase(Locale.getDefault())
                        )
                    }
                }
                is ServicesLayout.RowDataStreams -> {
                    var hasStreamsRow = true
                    // This kind keeps any existing SliderView, since the slider card works with
                    // one, and removes only switches.
                    loop@ for (i in childCount - 1 downTo 0) {
                        val child = getChildAt(i)
                        when (child) {
                            is CardChild -> {
                                if (child is SliderCardView) {
                                    child.data = value
                                    hasStreamsRow = false
                                    break@loop
                                }
                                removeViewAt(i)
                            }
                        }
                        when (child) {
                            is SwitchCompat -> removeViewAt(i)
                        }
                    }
                    if (hasStreamsRow) {
                        val streamsCard = SliderCardView(context)
                        val slider = SliderView(context)
                        slider.apply {
                            val density = resources.displayMetrics.density
                            // The slider spans the layout's openWidth and half its openHeight. For
                            // example, an openHeight of 400 gives a slider 200 px tall.
                            layoutParams = FrameLayout.LayoutParams(
                                    openWidth,
                                    openHeight / 2
                            )
                        }
                        // The card holds the slider only weakly. The strong reference comes from
                        // addView(slider) below, so removing the slider from this layout lets it
                        // be collected.
                        streamsCard.setSlider(WeakReference(slider))
                        streamsCard.data = value
                        addView(streamsCard, 0)
                        addView(slider)
                    }
                }
                is ServicesLayout.RowDataPauseArchive -> {
                    var hasControlRow = true
                    // This kind keeps existing SwitchCompat children for the control card and
                    // removes sliders instead.
                    loop@ for (i in childCount - 1 downTo 0) {
                        val child = getChildAt(i)
                        when (child) {
                            is CardChild -> {
                                if (child is ControlCardView) {
                                    child.data = value
                                    hasControlRow = false
                                    break@loop
                                }
                                removeViewAt(i)
                            }
                        }
                        when (child) {
                            is SliderView -> removeViewAt(i)
                        }
                    }
                    if (hasControlRow) {
                        val controlCard = ControlCardView(context)
                        val controlArchive = SwitchCompat(context).apply {
                            val outValue = TypedValue()
                            // With resolveRefs set to true, resourceId holds the theme's
                            // selectable background drawable, which setBackgroundResource then
                            // applies.
                            context.theme.resolveAttribute(
                                    android.R.attr.selectableItemBackground,
                                    outValue,
                                    true
                            )
                            setBackgroundResource(outValue.resourceId)
                            layoutParams = FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            // This converts 12 dp of horizontal padding to pixels. Density 1.5
                            // gives 18 px, and density 2.625 gives 31.5, which rounds to 32 px.
                            val da = (resources.displayMetrics.density * 12).roundToInt()
                            setPadding(da, 0, da, 0)
                        }
                        val controlPause = SwitchCompat(context).apply {
                            val outValue = TypedValue()
                            context.theme.resolveAttribute(
                                    android.R.attr.selectableItemBackground,
                                    outValue,
                                    true
                            )
                            setBackgroundResource(outValue.resourceId)
                            layoutParams = FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            val da = (resources.displayMetrics.density * 12).roundToInt()
                            setPadding(da, 0, da, 0)
                        }
                        controlCard.setControlArchive(WeakReference(controlArchive))
                        controlCard.setControlPause(WeakReference(controlPause))
                        controlCard.data = value
                        // The resulting order is card at 0, then pause, then archive, so
                        // FOCUS_RIGHT from the pause switch reaches the archive switch.
                        addView(controlCard, 0)
                        addView(controlPause)
                        addView(controlArchive)
                    }
                }
            }
        }

    constructor(context: Context) : super(context) {
        // Turning allCaps off lets price texts appear exactly as given. Any uppercase text must be
        // produced explicitly, as the suspend branch does.
        button!!.allCaps = false
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        button!!.allCaps = false
    }

    constructor(
            context: Context,
            attrs: AttributeSet?,
            defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        button!!.allCaps = false
    }

    /**
     * Only UP, DOWN, LEFT and RIGHT are handled here, and only relative to this layout's own
     * children. A null focus, any other direction or no match falls through to the parent's
     * search.
     */
    override fun focusSearch(focused: View?, direction: Int): View? {
        if (focused != null) {
            if (View.FOCUS_UP == direction) {
                // UP moves to later children, the ones added on top. From a switch, this loop
                // never returns, so the parent's search decides instead.
                for (i in indexOfChild(focused) + 1 until childCount) {
                    val view = getChildAt(i)
                    if (View.VISIBLE == view.visibility && view.isFocusable && focused !is SwitchCompat) {
                        return view
                    }
                }
            }
            if (View.FOCUS_DOWN == direction) {
                // DOWN moves to earlier children, such as the card at index 0, and skips switches
                // as targets.
                for (i in indexOfChild(focused) - 1 downTo 0) {
                    val view = getChildAt(i)
                    if (View.VISIBLE == view.visibility && view.isFocusable && view !is SwitchCompat) {
                        return view
                    }
                }
            }
            if (View.FOCUS_RIGHT == direction) {
                // RIGHT and LEFT move only from one switch to another, for example from pause to
                // archive and back.
                for (i in indexOfChild(focused) + 1 until childCount) {
                    val view = getChildAt(i)
                    if (View.VISIBLE == view.visibility && view.isFocusable && focused is SwitchCompat && view is SwitchCompat) {
                        return view
                    }
                }
            }
            if (View.FOCUS_LEFT == direction) {
                for (i in indexOfChild(focused) - 1 downTo 0) {
                    val view = getChildAt(i)
                    if (View.VISIBLE == view.visibility && view.isFocusable && focused is SwitchCompat && view is SwitchCompat) {
                        return view
                    }
                }
            }
        }
        return super.focusSearch(focused, direction)
    }

    override fun setButton(change: Boolean) {
        // The texts are refreshed before the base class handles the change, so it works with the
        // new texts.
        if (change) invalidateButton()
        super.setButton(change)
    }

    /**
     * A non-null text is used for both button states. A null text means the texts are taken from
     * the price, slider or control cards.
     */
    fun invalidateButton(text: String? = null) {
        if (text == null) {
            // The loop writes once for each card whose priceText is not null, so the last write
            // wins: the card at the lowest index. A suspend card is not read here, so the texts
            // set for it in the data setter are kept.
            for (i in childCount - 1 downTo 0) {
                when (val child = getChildAt(i)) {
                    is PriceCardView -> child.priceText
                    is SliderCardView -> child.priceText
                    is ControlCardView -> child.priceText
                    else -> null
                }?.let { button!!.setTexts(it, it) }
            }
        } else {
            button!!.setTexts(text, text)
        }
    }

    /**
     * Every child of a handled kind triggers the base click, either directly or, for a suspend
     * card, after its onCardClick callback runs.
     */
    override fun onButtonClick() {
        for (view in children) {
            when (view) {
                is SliderCardView -> {
                    // The fraction is compared exactly. A slider card at 0 reports 0, at 1 it
                    // reports its current value, and any fraction in between reports nothing
                    // before the base click.
                    if (view.reverseFraction == 0f) view.data?.onChange?.invoke(0)
                    if (view.reverseFraction == 1f) view.data?.let { slider -> slider.onChange?.invoke(slider.current) }
                    super.onButtonClick()
                }
                is ControlCardView -> {
                    if (view.reverseFraction == 0f) view.data?.onChange?.invoke(false, false)
                    // At 1 the control reports a pause together with its current archiveState. At
                    // 0 it reports false for both.
                    if (view.reverseFraction == 1f) view.data?.let { data -> data.onChange?.invoke(true, data.archiveState) }
                    super.onButtonClick()
                }
                is SuspendCardView -> {
                    // The base click is deferred until the suspend card invokes this callback, so
                    // it does not run if the card never calls it.
                    view.onCardClick {
                        super.onButtonClick()
                    }
                }
                is PriceCardView -> {
                    super.onButtonClick()
                }
            }
        }
    }
}
