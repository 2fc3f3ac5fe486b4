/*
 * Lays out six filter rows and a tag list in one vertical panel and steers D-pad focus through
 * them. onFinishInflate finds and configures each row and the tag recycler. setFilter stores the
 * filter model softly, and tag clicks reach it only while it is still referenced. dispatchKeyEvent
 * records the key repeat count before dispatching, so focusSearch can limit a held key to
 * row-to-row jumps.
 */
package tv.zaltato.catalog.catalog.filter

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.core.view.children
import androidx.core.view.isVisible
import filterrows.FilterItemAdapter
import filterrows.RowClickListener
import filterrows.RowItemDecoration
import filterrows.RowLayoutHelper
import filterrows.RowTitleDecoration
import filterrows.RowTitleProvider
import filters.FilterSource
import rowlayout.FocusGravity
import rowlayout.Orientation
import java.lang.ref.SoftReference
import tagviews.TagAdapter
import tagviews.TagView
import tv.zaltato.android.R
import tv.zaltato.catalog.catalog.filter.tags.TagLayoutManager
import tv.zaltato.catalog.catalog.filter.tags.TagsRecycler
import tv.zaltato.module.row.v2.Row

class FilterLayout(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {
	companion object {
		const val DEFAULT_VALUE = 0
	}
	/**
	 * Repeat count of the key event being dispatched; above 0 means a key is held.
	 */
	private var repeatCount = 0
	lateinit var genres: Row
	lateinit var years: Row
	lateinit var pg: Row
	lateinit var imdb: Row
	lateinit var channels: Row
	lateinit var country: Row
	lateinit var tags: TagsRecycler
	/**
	 * A soft reference can be cleared by the garbage collector, after which filter is null and tag
	 * toggles are skipped.
	 */
	private var filterRef: SoftReference<FilterSource>? = null
	val filter: FilterSource? get() = filterRef?.get()

	override fun focusSearch(view: View?, direction: Int): View? {
		// При удержании клавиши переходим только между рядами
		if (repeatCount > 0) {
			// From a Row only a Row result is accepted; from any other view the search returns
			// null and focus stays put.
			return if (view is Row) super.focusSearch(view, direction) as? Row else null
		}
		if (direction == View.FOCUS_UP) {
			// Up from inside the panel finds nothing, so focus stays.
			return null
		}
		if (direction == View.FOCUS_LEFT && view is TagView) {
			return pg
		}
		if (direction == View.FOCUS_DOWN && view is TagView) {
			// Down from a tag leaves the panel by searching from the parent.
			return parent.focusSearch(view, direction)
		}
		return when (direction) {
			// Left and right step to the nearest focusable, visible direct child, skipping hidden
			// rows: with genres, years and pg in order and years hidden, left from pg lands on
			// genres. If the view is not a direct child or no sibling qualifies, the default
			// search runs.
			View.FOCUS_LEFT -> this.children.firstOrNull { it == view }?.let { start ->
				val startIndex = this.children.indexOf(start)
				this.children.drop(0).take(startIndex).lastOrNull { it.isFocusable && it.isVisible }
			}

			View.FOCUS_RIGHT -> this.children.firstOrNull { it == view }?.let { start ->
				val startIndex = this.children.indexOf(start)
				this.children.drop(startIndex + 1).firstOrNull { it.isFocusable && it.isVisible }
			}

			else -> null
		} ?: super.focusSearch(view, direction)
	}

	override fun dispatchKeyEvent(event: KeyEvent): Boolean {
		// Stored before dispatch so focus searches made while handling this event see it; each new
		// event overwrites it.
		repeatCount = event.repeatCount
		return super.dispatchKeyEvent(event)
	}

	override fun getFocusables(direction: Int): ArrayList<View> {
		return super.getFocusables(direction)
	}

	override fun onFinishInflate() {
		super.onFinishInflate()
		// All six rows get the same setup, and each passes one index, 0 to 5 in this order, to
		// both RowTitleProvider and RowClickListener.
		genres = findViewById(R.id.filter_genres)
		genres.setClickOnlyFocus(false)
		genres.addItemDecoration(RowItemDecoration(genres.context))
		genres.addItemDecoration(RowTitleDecoration(genres.context, RowTitleProvider(genres, 0)))
		genres.setAdapter(FilterItemAdapter())
		genres.setFocusGravity(FocusGravity.SCROLLBAR)
		genres.configureScroll(Orientation.VERTICAL, true, RowLayoutHelper(genres.context))
		genres.setOnClickListener(RowClickListener(this, genres, 0))

		years = findViewById(R.id.filter_years)
		years.setClickOnlyFocus(false)
		years.addItemDecoration(RowItemDecoration(years.context))
		years.addItemDecoration(RowTitleDecoration(years.context, RowTitleProvider(years, 1)))
		years.setAdapter(FilterItemAdapter())
		years.setFocusGravity(FocusGravity.SCROLLBAR)
		years.configureScroll(Orientation.VERTICAL, true, RowLayoutHelper(years.context))
		years.setOnClickListener(RowClickListener(this, years, 1))

		pg = findViewById(R.id.filter_pg)
		pg.setClickOnlyFocus(false)
		pg.addItemDecoration(RowItemDecoration(pg.context))
		pg.addItemDecoration(RowTitleDecoration(pg.context, RowTitleProvider(pg, 2)))
		pg.setAdapter(FilterItemAdapter())
		pg.setFocusGravity(FocusGravity.SCROLLBAR)
		pg.configureScroll(Orientation.VERTICAL, true, RowLayoutHelper(pg.context))
		pg.setOnClickListener(RowClickListener(this, pg, 2))

		imdb = findViewById(R.id.filter_imdb)
		imdb.setClickOnlyFocus(false)
		imdb.addItemDecoration(RowItemDecoration(imdb.context))
		imdb.addItemDecoration(RowTitleDecoration(imdb.context, RowTitleProvider(imdb, 3)))
		imdb.setAdapter(FilterItemAdapter())
		imdb.setFocusGravity(FocusGravity.SCROLLBAR)
		imdb.configureScroll(Orientation.VERTICAL, true, RowLayoutHelper(imdb.context))
		imdb.setOnClickListener(RowClickListener(this, imdb, 3))

		channels = findViewById(R.id.filter_channels)
		channels.setClickOnlyFocus(false)
		channels.addItemDecoration(RowItemDecoration(channels.context))
		channels.addItemDecoration(RowTitleDecoration(channels.context, RowTitleProvider(channels, 4)))
		channels.setAdapter(FilterItemAdapter())
		channels.setFocusGravity(FocusGravity.SCROLLBAR)
		channels.configureScroll(Orientation.VERTICAL, true, RowLayoutHelper(channels.context))
		channels.setOnClickListener(RowClickListener(this, channels, 4))

		country = findViewById(R.id.filter_country)
		country.setClickOnlyFocus(false)
		country.addItemDecoration(RowItemDecoration(country.context))
		country.addItemDecoration(RowTitleDecoration(country.context, RowTitleProvider(country, 5)))
		country.setAdapter(FilterItemAdapter())
		country.setFocusGravity(FocusGravity.SCROLLBAR)
		country.configureScroll(Orientation.VERTICAL, true, RowLayoutHelper(country.context))
		country.setOnClickListener(RowClickListener(this, country, 5))

		tags = findViewById(R.id.filter_tags)
		// Tags use a horizontal staggered grid with 2 spans.
		tags.setLayoutManager(TagLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL))
		// The callback reads filter at click time, so it uses whatever setFilter stored last and
		// does nothing when there is none.
		tags.setAdapter(TagAdapter { filter?.toggleTag(it) })
	}

	override fun setAlpha(alpha: Float) {
		// Alpha goes to each child and super is not called, so the layout's own alpha stays
		// unchanged.
		children.forEach { it.setAlpha(alpha) }
	}

	override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
		return super.requestFocus(direction, previouslyFocusedRect)
	}

	fun setFilter(newFilter: FilterSource?) {
		// The old reference is dropped first, so passing null leaves no filter.
		filterRef?.clear()
		filterRef = null
		if (newFilter != null) {
			filterRef = SoftReference(newFilter)
		}
	}

	// Вход в фильтр сверху или справа ведёт на жанры
	override fun focusSearch(direction: Int): View? {
		// A hidden panel cannot be entered.
		if (visibility != View.VISIBLE) {
			return null
		}
		if (direction == View.FOCUS_UP) {
			return genres
		}
		if (direction == View.FOCUS_RIGHT) {
			return genres
		}
		return super.focusSearch(direction)
	}
}
