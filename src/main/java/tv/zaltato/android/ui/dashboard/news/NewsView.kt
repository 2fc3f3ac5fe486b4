/*
 * Runs the news dashboard card, which contains a headline ticker, a currency ticker and a vertical
 * list of full news rows. Data set through newsData and bankData is stored immediately but reaches
 * the child views only once the layout is inflated, where bindViews applies whatever was stored.
 * transitionFraction cross-fades the ticker into the list. Focus moving into or out of the card
 * animates the background darkness. Key-repeat tracking stops a held key from scrolling focus down
 * into a catalog button.
 */
package tv.zaltato.android.ui.dashboard.news

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bank.BankData
import dashboard.DashboardCardView
import widgets.NewsItem
import ticker.NewsDefaults
import ticker.NewsListAdapter
import tv.zaltato.android.R
import tv.zaltato.android.ui.dashboard.catalogs.CatalogSelectButton

class NewsView(
    context: Context, attrs: AttributeSet?
) : DashboardCardView(context, attrs), ViewTreeObserver.OnGlobalFocusChangeListener {
    override fun getLayoutId() = R.layout.dashboard_news2

    private lateinit var newsTicker: NewsTickerView
    private lateinit var currencyView: CurrencyView
    private lateinit var newsRecycler: RecyclerView

    private val newsAdapter = NewsListAdapter(NewsDefaults.EMPTY)

    private var focused = false
    private var focusAnimator = ValueAnimator().apply {
        duration = 150
        addUpdateListener(::onFocusAnimationUpdate)
    }

    private var keyRepeating = false

    var newsData: Array<NewsItem>? = null
        set(value) {
            field = value
            // Before inflation the views are not ready, so the value is only stored. bindViews
            // applies it.
            if (isInflated) {
                updateNewsTicker()
            }
        }

    var bankData: BankData? = null
        set(value) {
            field = value
            if (isInflated) {
                updateCurrencies()
            }
        }

    /**
     * 0 shows only the ticker and 1 only the list. The list is made visible when leaving 0 and
     * gone when reaching 0. The value is stored even before inflation so bindViews can use it.
     */
    var transitionFraction = 0f
        set(value) {
            if (isInflated) {
                if (field == 0f) {
                    newsRecycler.isVisible = true
                }
                if (value == 0f) {
                    newsRecycler.isGone = true
                }
                newsTicker.alpha = 1 - value
                newsRecycler.alpha = value
            }
            field = value
        }

    private var focusFraction = 0f
        set(value) {
            if (field != value) {
                field = value
                // The background is black with opacity between 0.7 and 1.0 of full. Unfocused
                // gives alpha 178 (255 × 0.7, truncated) and focused gives 255.
                setBackgroundColor(Color.argb((Color.alpha(Color.BLACK) * (0.3f * value + 0.7f)).toInt(),
                    Color.red(Color.BLACK), Color.green(Color.BLACK), Color.blue(Color.BLACK)))
            }
        }

    override fun bindViews(view: View) {
        newsTicker = view.findViewById(R.id.news_view)
        currencyView = view.findViewById(R.id.currency_view)

        newsRecycler = view.findViewById(R.id.news_recycler)
        newsRecycler.isNestedScrollingEnabled = false
        newsRecycler.adapter = newsAdapter
        // The third argument reverses the layout, so items fill from the bottom.
        newsRecycler.layoutManager = object : LinearLayoutManager(context, VERTICAL, true) {
            // Extra layout space before and after the visible area
            override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
                // 500 pixels are laid out beyond each edge so rows are ready before they scroll
                // into view.
                extraLayoutSpace[0] = 500
                extraLayoutSpace[1] = 500
            }
        }

        // Every child starts transparent, and the animations below then fade each one to the alpha
        // matching the current state.
        newsTicker.alpha = 0f
        newsRecycler.alpha = 0f
        newsRecycler.isGone = transitionFraction == 0f
        currencyView.alpha = 0f

        updateNewsTicker()
        updateCurrencies()

        newsTicker.animate().alpha(1 - transitionFraction).start()
        newsRecycler.animate().alpha(transitionFraction).start()
        currencyView.animate().alpha(1f).start()
    }

    /**
     * A null bankData clears the currency ticker with an empty array.
     */
    private fun updateCurrencies() {
        bankData?.let { data ->
            currencyView.setData(data.rates.map {
                CurrencyView.Currency(it.name, it.to, it.value, it.change)
            }.toTypedArray())
        } ?: currencyView.setData(emptyArray())
    }

    /**
     * A null newsData leaves both the ticker and the list as they were. The ticker is refreshed on
     * every call, but the list only when the articles differ by content.
     */
    private fun updateNewsTicker() {
        newsData?.let { data ->
            newsTicker.setData(data.map { NewsTickerView.NewsItem(it.headline) }.toTypedArray())

            if (!newsAdapter.articles.contentEquals(data)) {
                newsAdapter.articles = data
                val newRows = data.map { NewsListAdapter.NewsRow(it.headline, it.summary, it.date, it.url) }.toTypedArray()
                val payload = NewsListAdapter.DiffPayload(newsAdapter.rows, newRows)
                // The diff runs from the old rows to the new ones with move detection. The rows
                // are replaced before dispatching, so the adapter sees the new rows when notified.
                val diffResult = DiffUtil.calculateDiff(payload, true)
                newsAdapter.rows = newRows
                diffResult.dispatchUpdatesTo(newsAdapter)
            }
        }
    }

    private fun setFocus(focused: Boolean) {
        if (this.focused != focused) {
            // Cancelling and restarting from the current fraction keeps a reversal smooth. For
            // example, losing focus at 0.6 animates 0.6 to 0 instead of jumping.
            focusAnimator.cancel()
            this.focused = focused

            val value = if (focused) 1f else 0f
            if (value != focusFraction) {
                focusAnimator.setFloatValues(focusFraction, value)
                focusAnimator.start()
            }
        }
    }

    private fun onFocusAnimationUpdate(animator: ValueAnimator) {
        focusFraction = animator.animatedValue as Float
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        when (event?.action) {
            KeyEvent.ACTION_UP -> keyRepeating = false
            // Only auto-repeated down events count as repeating. A fresh press or any release
            // clears the flag.
            KeyEvent.ACTION_DOWN -> keyRepeating = event.repeatCount > 0
        }
        return super.dispatchKeyEvent(event)
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        val result = super.focusSearch(focused, direction)

        // Keep a held-down key from moving focus down onto a catalog button
        return if (direction == FOCUS_DOWN && keyRepeating && result is CatalogSelectButton) {
            null
        } else {
            result
        }
    }

    override fun onAttachedToWindow() {
        // The listener is registered only while attached, so a detached card is not notified of
        // focus changes.
        viewTreeObserver.addOnGlobalFocusChangeListener(this)

        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalFocusChangeListener(this)

        super.onDetachedFromWindow()
    }

    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        // The walk starts at the new focus's parent, so the card counts as focused only when one
        // of its descendants holds focus.
        var view = newFocus?.parent
        while (view != null && view != this) {
            view = view.parent
        }
        setFocus(view == this)
    }
}
