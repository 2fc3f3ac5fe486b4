/*
 * Horizontally scrolling dashboard strip that holds a weather view and a news view, forwards one
 * shared transition fraction to both, and reports whether keyboard focus sits inside it. After
 * inflation it looks both children up by id and pushes the current fraction to them; later changes
 * go through the setter. While attached it listens to global focus changes, walks the new focus's
 * parent chain, and fires onChildFocused only when the inside/outside state flips.
 */
package tv.zaltato.android.ui.dashboard

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.widget.HorizontalScrollView
import tv.zaltato.android.R
import tv.zaltato.android.ui.dashboard.news.NewsView
import tv.zaltato.android.ui.dashboard.weater.WeatherView

class WidgetContainer(context: Context, attributeSet: AttributeSet?)
    : HorizontalScrollView(context, attributeSet)
    , ViewTreeObserver.OnGlobalFocusChangeListener {

    /**
     * Assigned in onFinishInflate; transitionFraction must not change before then, because its
     * setter reads both views.
     */
    lateinit var weather: WeatherView
    lateinit var news: NewsView

    var transitionFraction : Float = 0f
        set(v) {
            if (field != v) {
                field = v
                weather.transitionFraction = v
                news.transitionFraction = v
            }
        }

    var onChildFocused: ((Boolean) -> Unit)? = null
    /**
     * The setter fires the callback only on a real change, so moving focus from weather to news
     * (true to true) does not notify again.
     */
    private var childFocused: Boolean = false
        set(v) {
            if (field != v) {
                field = v
                onChildFocused?.invoke(v)
            }
        }

    override fun onAttachedToWindow() {
        // Registered on attach and removed on detach, so the observer does not keep calling a
        // detached container.
        viewTreeObserver.addOnGlobalFocusChangeListener(this)
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalFocusChangeListener(this)
        super.onDetachedFromWindow()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        weather = findViewById(R.id.weather)
        news = findViewById(R.id.news)

        // Brings both children in line with the current value, because the setter skips forwarding
        // when the value is unchanged.
        weather.transitionFraction = transitionFraction
        news.transitionFraction = transitionFraction
    }

    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        var p: ViewParent? = oldFocus?.parent
        while (p != null) {
            if (p == this) {
                break
            }

            p = p.parent
        }
        val oldInside = p == this

        // Walks up from the new focus's parent until it reaches this view or the root; p ends as
        // this or null. A null newFocus, or focus on the container itself, counts as outside.
        p = newFocus?.parent
        while (p != null) {
            if (p == this) {
                break
            }

            p = p.parent
        }
        val newInside = p == this

        childFocused = newInside
    }
}
