package handlers

import android.view.View
import androidx.core.view.children
import columns.ColumnFocusDrawable
import epg.EpgEntry
import filterrows.FilterItemAdapter
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import metadata.RowMeta
import tagviews.TagAdapter
import tv.zaltato.catalog.CatalogFragment

// The catalogue's collectors (CatalogFragment.onCreate): each value of a model's flow to the screen.

/** The filtered programmes into the column; the column has scrolled to them. */
class RowsHandler(private val fragment: CatalogFragment, continuation: Continuation<Unit>?) : suspend (List<EpgEntry>) -> Unit {
    override suspend fun invoke(programs: List<EpgEntry>) {
        fragment.columnAdapter.items = programs
        fragment.scrollPending.set(true)
    }
}

/** The menu's opening progress. */
class ProgressHandler(private val fragment: CatalogFragment, continuation: Continuation<Unit>?) : suspend (Float) -> Unit {
    override suspend fun invoke(progress: Float) {
        if (fragment.view != null) fragment.applyMenuProgress(progress)
    }
}

/** The filter rows' values into the filter panel's rows. */
class FiltersHandler(private val fragment: CatalogFragment, continuation: Continuation<Unit>?) : suspend (List<List<FilterItemAdapter.Item>>) -> Unit {
    override suspend fun invoke(rows: List<List<FilterItemAdapter.Item>>) {
        val filter = fragment.view?.let { fragment.binding.filterView } ?: return
        listOf(filter.genres, filter.years, filter.pg, filter.imdb, filter.channels, filter.country).forEachIndexed { i, row ->
            (row.adapter as FilterItemAdapter).items = rows.getOrElse(i) { emptyList() }
            row.visibility = if (rows.getOrElse(i) { emptyList() }.isEmpty()) View.GONE else View.VISIBLE
        }
        fragment.filterPending.set(true)
    }
}

/** The tags into the filter panel's tag list. */
class TagsHandler(private val fragment: CatalogFragment, continuation: Continuation<Unit>?) : suspend (List<Pair<String, Int>>) -> Unit {
    override suspend fun invoke(tags: List<Pair<String, Int>>) {
        if (fragment.view != null) (fragment.binding.filterView.tags.adapter as TagAdapter).tags = tags
    }
}

/** The column dims while the programmes load. */
class LoadingHandler(private val fragment: CatalogFragment, continuation: Continuation<Unit>?) : suspend (Boolean) -> Unit {
    override suspend fun invoke(loading: Boolean) {
        if (fragment.view != null) fragment.binding.catalogColumn.alpha = if (loading) 0.5f else 1f
    }
}

/** A new search starts the column at its top. */
class QueryHandler(private val fragment: CatalogFragment, continuation: Continuation<Unit>?) : suspend (String) -> Unit {
    override suspend fun invoke(query: String) {
        if (fragment.view != null) fragment.binding.catalogColumn.scrollToPosition(0)
    }
}

/** Changed meta (tags, genres): the column binds its items again. */
class MetaHandler(private val fragment: CatalogFragment, continuation: Continuation<Unit>?) : suspend (RowMeta) -> Unit {
    override suspend fun invoke(meta: RowMeta) = fragment.columnAdapter.notifyDataSetChanged()
}

/** Shows the content once the layout, scroll and filter updates are in. */
class RevealHandler(private val fragment: CatalogFragment, continuation: Continuation<Unit>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (fragment.layoutPending.isPending() || fragment.scrollPending.isPending() || fragment.filterPending.isPending()) delay(16)
        val binding = fragment.view?.let { fragment.binding } ?: return
        binding.catalogColumn.alpha = 1f
        binding.filterView.children.forEach { it.alpha = 1f }
        binding.rowMeta.contentAlpha = 1f
        binding.rootMenu.setContentAlpha(1f)
    }
}

/** A chosen programme plays from its start. */
class ColumnItemHandler(private val fragment: CatalogFragment) : (EpgEntry) -> Unit {
    override fun invoke(program: EpgEntry) = fragment.openPlayer(program, 0)
}

/** The column's focus frame shows while an item has focus. */
class ColumnFocusListener(private val drawable: ColumnFocusDrawable) : (View?) -> Unit {
    override fun invoke(view: View?) {
        drawable.alpha = if (view != null) 255 else 0
    }
}
