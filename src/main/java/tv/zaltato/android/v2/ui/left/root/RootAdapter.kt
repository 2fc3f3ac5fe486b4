/*
 * Builds a two-level, collapsible menu for a RecyclerView out of four title rows: a "my choice"
 * summary, lists, genres and tags. mItems is the flat list that is displayed, and expanding a
 * title splices its childItems into mItems right after it. Focus is kept as an index into mItems.
 * setMFocusIndex moves the focused flag between items so that their observers can redraw, and the
 * expand, collapse and rebuild paths shift that index by the number of rows added or removed above
 * it. Checking a genre or tag child reports to mItemMy through Item.checked, and that adds or
 * removes a copy under the first title. Clicking such a copy clicks through to the original, which
 * toggles the filter in Data.
 */
package tv.zaltato.android.v2.ui.left.root

import android.content.Context
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.data.Auth
import tv.zaltato.android.data.Data
import tv.zaltato.android.data.Genre
import tv.zaltato.android.data.NetHelper
import tv.zaltato.android.data.Tag
import tv.zaltato.android.v2.utils.MyObservable
import tv.zaltato.android.v2.utils.V2Helper

/**
 * getItemId relies on stable ids, and each title builds its ids and its children's ids from its
 * own base number.
 */
class RootAdapter(context: Context): RecyclerView.Adapter<RootAdapter.RootHolder>() {

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        mRecycler = recyclerView
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        mRecycler = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * getItemViewType returns 0 for anything that is neither a title nor an item, and
     * onCreateViewHolder builds a RootItem for every type except TITLE.
     */
    companion object {
        const val TITLE = 1
        const val ITEM = 2
    }

    private var mRecycler: RecyclerView? = null
    /**
     * When this is true, mFocusIndex is expected to point at a valid row. Code that rebuilds
     * mItems clears the focused flag on mItems[mFocusIndex] and sets it again afterwards.
     */
    private var mFocus = false

    /**
     * Row heights are in pixels (72dp for titles, 56dp for items). getHeight and computeOffset
     * assume every row has one of these two heights.
     */
    private val mTitleH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72f, context.resources.displayMetrics)
    private val mItemH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56f, context.resources.displayMetrics)

    /**
     * mItemTitles keeps the four titles in a fixed order. mItems holds those titles plus the
     * children of every expanded title, each group placed directly after its title.
     */
    private val mItemTitles: ArrayList<ItemTitle>
    private val mItems: ArrayList<ItemAbstract>
    /**
     * This field is held on its own because every Item.checked setter on a genre or tag child
     * calls add or remove on it.
     */
    private val mItemMy: ItemTitleMy
    private val mPrefs = AppSingleton.getPreference()

    /**
     * mLastFocusIndex keeps the last non-negative focus index, so it survives setFocus(false).
     * Both indexes start at -1.
     */
    private var mLastFocusIndex: Int
    private var mFocusIndex: Int

    init {
        // This title must be created before the others. The genre and tag titles check their
        // initially selected children in their init blocks, and that calls mItemMy.add.
        mItemMy = ItemTitleMy(context, context.getString(R.string.root_item_title_choice), R.drawable.my_choice, R.drawable.my_choice_active)

        mItemTitles = arrayListOf(
                mItemMy,
                ItemTitleList(context, context.getString(R.string.root_item_title_lists), R.drawable.lists, R.drawable.lists_active),
                ItemTitleGenres(context, context.getString(R.string.root_item_title_genres), R.drawable.genres_new, R.drawable.genres_cyan_new),
                ItemTitleTags(context, context.getString(R.string.root_item_title_tags), R.drawable.tags, R.drawable.tags_cyan)
        )

        mItems = arrayListOf()
        mItems.addAll(mItemTitles)

        mLastFocusIndex = -1
        mFocusIndex = -1

        setHasStableIds(true)
    }

    interface OnFocusItemChangedListener {
        fun onFocusChanged()
    }

    var onFocusItemChangedListener: OnFocusItemChangedListener? = null


    val lastFocusPosition: Int
        get() = mLastFocusIndex

    val focusedPosition: Int
        get() = mFocusIndex

    /**
     * The method does nothing if the value is unchanged. Otherwise it clears focused on the old
     * row and sets it on the new row, skipping either one when it is out of range, and then
     * notifies the listener. For example, moving from 3 to -1 unfocuses row 3 and leaves
     * mLastFocusIndex at 3.
     */
    private fun setMFocusIndex(value: Int) {
        if (mFocusIndex != value) {
            if (value >= 0) mLastFocusIndex = value
            if (mItems.lastIndex >= mFocusIndex && mFocusIndex >= 0) mItems[mFocusIndex].focused = false
            mFocusIndex = value
            if (mItems.lastIndex >= mFocusIndex && mFocusIndex >= 0) mItems[mFocusIndex].focused = true
            if (onFocusItemChangedListener != null) onFocusItemChangedListener!!.onFocusChanged()
        }
    }

    /**
     * Dropping focus sets the index to -1, but lastFocusPosition still holds the old row, so a
     * caller can restore it later with setFocus(true, lastFocusPosition).
     */
    fun setFocus(state: Boolean, index: Int = 0) {
        if (state) {
            mFocus = true
            setMFocusIndex(index)
        } else {
            mFocus = false
            setMFocusIndex(-1)
        }
    }

    /**
     * Each title's expanded setter removes its own children from mItems and shifts the focus
     * index.
     */
    fun closeAll() {
        mItemTitles.forEach { it.expanded =false }
    }

    /**
     * Returns false at the first row so that the caller can handle the key itself.
     */
    fun onUp(): Boolean {
        if (mFocusIndex > 0) {
            setMFocusIndex(mFocusIndex-1)
            return true
        }
        return false
    }

    /**
     * On a title, this jumps to the previous title. On a child, it jumps to the child's parent
     * title. The first title always sits at index 0, so the 0 < mFocusIndex check also keeps
     * indexOf(item)-1 from reaching -1.
     */
    fun onUpTitle(): Boolean {
        val count = mItems.size
        val nextPos = if (0 < mFocusIndex && count > mFocusIndex) {
            val item = mItems[mFocusIndex]
            when (item) {
                is ItemTitle -> mItems.indexOf(mItemTitles[mItemTitles.indexOf(item)-1])
                else -> mItems.indexOf((item as Item).parent)
            }
        } else return false

        setMFocusIndex(nextPos)
        return true
    }

    /**
     * Returns false on the last row.
     */
    fun onDown(): Boolean {
        if (mFocusIndex < mItems.lastIndex) {
            setMFocusIndex(mFocusIndex+1)
            return true
        }
        return false
    }

    /**
     * Does nothing when the focused row has no bound holder, for example when the index is -1 or
     * the row is not laid out.
     */
    fun onClick(mRecyclerView: RootRecyclerView) {
        val holder = mRecyclerView.findViewHolderForAdapterPosition(mFocusIndex)
        if (holder != null) holder.itemView.callOnClick()
    }

    fun getHeight(position: Int) = (if (getItemViewType(position) == TITLE) mTitleH else mItemH).toInt()

    /**
     * Total height in pixels if every row were laid out: the number of titles times 72dp plus the
     * number of children times 56dp.
     */
    fun getFullHeight(): Float {
        return mItemTitles.size*mTitleH + (itemCount - mItemTitles.size)*mItemH
    }

    /**
     * Returns the center of the focused row as a fraction of the full height. The rows above it
     * split into start titles, and the rest are children. Example at density 1, with rows My, one
     * child, Lists, Genres, g1, g2, Tags and focus on g2 (index 5): start = 2+1 = 3, so the result
     * is (216+112+28)/456 ≈ 0.78. Needs a valid mFocusIndex.
     */
    fun computeOffset(): Float {
        val title = when (mItems[mFocusIndex]) {
            is ItemTitle -> mItems[mFocusIndex] as ItemTitle
            else -> (mItems[mFocusIndex] as Item).parent
        }
        // A title has its earlier titles above it. A child also has its own parent above it, hence
        // the +1.
        val start = if (mItems[mFocusIndex] is ItemTitle) mItemTitles.indexOf(title) else mItemTitles.indexOf(title) + 1
        return ((start*mTitleH + (mFocusIndex - start)*mItemH) + (getHeight(mFocusIndex)/2)) / getFullHeight()
    }

    override fun getItemCount() = mItems.size

    override fun getItemId(position: Int) = mItems[position].id

    /**
     * Out-of-range positions give 0, which onCreateViewHolder treats as a plain item.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position < 0 || mItems.lastIndex < position) 0 else when (mItems[position]) {
            is Item -> ITEM
            is ItemTitle -> TITLE
            else -> 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RootHolder {
        val ria = when (viewType) {
            TITLE -> RootItemTitle(parent.context)
            else -> RootItem(parent.context)
        }
        return RootHolder(ria)
    }

    override fun onBindViewHolder(holder: RootHolder, position: Int) {
        // Focus for binding is taken from the index, not from the item's focused flag.
        holder.view.bind(mItems[position], position == mFocusIndex)
    }

    class RootHolder(val view: RootItemAbstract): RecyclerView.ViewHolder(view)

    /**
     * Only onFocused has to be implemented. The other callbacks default to doing nothing.
     */
    interface ItemObserver {
        fun onFocused(focused: Boolean)
        fun onIndicated(indicate: Boolean) {}
        fun onExpanded(expand: Boolean) {}
        fun onChecked(check: Boolean) {}
        fun onEnabled(enable: Boolean) {}
    }

    /**
     * Every property setter in this file notifies observers only when the value actually changes.
     */
    open class ItemAbstract(var text: String) {
        open val id = 0L
        open val observer = MyObservable<ItemObserver>()
        var focused = false
            set(value) {
                if (field != value) {
                    field = value

                    observer.notifyObserver {
                        observer.observers!!.forEach { it.onFocused(value) }
                    }
                }
            }
    }

    /**
     * Declared as an inner class so that it can edit the adapter's mItems and send notifications
     * directly.
     */
    open inner class ItemTitle(text: String, val icon: Int, val activeIcon: Int): ItemAbstract(text) {
        open var expanded = false
            set(value) {
                if (field != value) {
                    field = value
                    if (field) {
                        mItemTitles.forEach { if (it != this) it.expanded = false }
                        if (childItems.size > 0) {
                            val startPos = mItems.indexOf(this) + 1
                            mItems.addAll(startPos, childItems)
                            notifyItemRangeInserted(startPos, childItems.size)
                            if (mFocusIndex >= startPos) setMFocusIndex(mFocusIndex + childItems.size)
                        }
                    } else {
                        if (childItems.size > 0) {
                            val startPos = mItems.indexOf(this) + 1
                            mItems.removeAll(childItems)
                            notifyItemRangeRemoved(startPos, childItems.size)
                            if (mFocusIndex >= startPos) setMFocusIndex(mFocusIndex - childItems.size)
                        }
                    }
                    observer.notifyObserver {
                        observer.observers!!.forEach { it.onExpanded(value) }
                    }
                    // The listener is called even when the index is unchanged, because the row
                    // positions and getFullHeight have changed.
                    if (onFocusItemChangedListener != null) onFocusItemChangedListener!!.onFocusChanged()
                }
            }

        /**
         * Set by each subclass to mark that some child is in a non-default state.
         */
        var indicated: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    observer.notifyObserver {
                        observer.observers!!.forEach { it.onIndicated(value) }
                    }
                }
            }

        /**
         * These are the same Item objects that are inserted into mItems while the title is
         * expanded.
         */
        val childItems = ArrayList<Item>()
        /**
         * Each subclass returns ids from its own range.
         */
        open fun getChildId(item: Item) = 0L
        open fun onClickChild(data: Any) {
        }
    }

    inner class ItemTitleGenres(context: Context, text: String, icon: Int, activeIcon: Int): ItemTitle(text, icon, activeIcon), Data.DataFilterObserver {

        init {
            getGenres()
            Data.getInstance().registerFilterObserver(this)
        }

        /**
         * The number of genres can change, so an expanded title swaps the whole block and
         * refreshes everything. Building new checked items calls mItemMy.add, which matches by
         * Item.equals (text and parent). A rebuilt genre therefore updates the data of its
         * existing copy instead of adding a duplicate.
         */
        override fun onDataGenresUpdated() {
            if (expanded) mItems.removeAll(childItems)
            childItems.clear()
            getGenres()
            if (expanded) {
                val startPos = mItems.indexOf(this) + 1
                mItems.addAll(startPos, childItems)
                notifyDataSetChanged()
            }
        }

        override val id = 2000L

        /**
         * Child ids are 2001 plus the genre's id.
         */
        override fun getChildId(item: Item) = 2001L + (item.data as Genre).id

        private fun getGenres() {
            var indicated = false
            for (i in 0 until Data.getInstance().genresCount) {
                val genre = Data.getInstance().getGenre(i)
                var text = genre.name
                var enable: Boolean
                // a leading '!' marks a disabled genre
                if (text.isNotEmpty() && text[0] == '!') {
                    enable = false
                    // Only the first character is dropped. Any other name stays enabled.
                    text = text.substring(1)
                } else {
                    enable = true
                }
                val item = Item(text, this, genre)
                item.enable = enable
                // Children start unchecked, so only genres whose state is true trigger mItemMy.add
                // here.
                item.checked = genre.state
                if (item.checked) indicated = true
                childItems.add(item)
            }
            // The local variable shadows the property, so this. is needed to update the title's
            // marker.
            this.indicated = indicated

        }

        /**
         * Every child holding this genre is re-checked, and each change updates the copy under
         * mItemMy. The achievement and the Data update come after the UI state is set.
         */
        override fun onClickChild(data: Any) {
            val genre = data as Genre
            genre.state = !genre.state
            for (i in 0 until childItems.size) {
                if (childItems[i].data == genre) {
                    childItems[i].checked = genre.state
                }
            }
            if (!genre.state) indicated = childItems.any { it.checked }
            else indicated = true

            sendAchieve("FirstGenreFilterUsage")
            Data.getInstance().setGenreHandled(genre.id, genre.state)
        }
    }

    inner class ItemTitleTags(context: Context, text: String, icon: Int, activeIcon: Int): ItemTitle(text, icon, activeIcon), Data.DataFilterObserver {

        /**
         * Data 0 marks this as the "next" row that loads more tags, in contrast to children whose
         * data is a Tag. This init block runs before the one below, so the row exists before
         * getTags can append it.
         */
        private val mNextItem: Item
        init {
            mNextItem = Item(context.getString(R.string.root_next), this, 0)
            mNextItem.checked = false
        }

        init {
            getTags()
            Data.getInstance().registerFilterObserver(this)
        }

        override fun onDataTagsUpdated() {
            if (expanded) mItems.removeAll(childItems)
            childItems.clear()
            getTags()
            if (expanded) {
                val startPos = mItems.indexOf(this) + 1
                mItems.addAll(startPos, childItems)
                notifyDataSetChanged()
            }
        }

        override val id = 3000L

        /**
         * The "next" row gets 3001, and tags get 3002 plus the tag id.
         */
        override fun getChildId(item: Item) = if (item.data == 0) 3001L else 3002L + (item.data as Tag).id

        /**
         * Shows the first min(tagsCount, max) tags. When exactly max were taken, the "next" row is
         * appended. Example: with 25 tags, max 10 gives 10 tags plus "next", and max 30 gives 25
         * tags with no "next". With exactly 10 tags and max 10, "next" still appears.
         */
        private fun getTags(max: Int = 10) {
            var indicated = false

            val count = Math.min(Data.getInstance().tagsCount, max)
            for (i in 0 until count) {
                val tag = Data.getInstance().getTag(i)
                val item = Item(tag.name, this, tag)
                // A tag is enabled only when tag.entry > 0.
                item.enable = tag.entry > 0
                item.checked = tag.state
                if (item.checked) indicated = true
                childItems.add(item)
            }

            if (max == count) childItems.add(mNextItem)

            this.indicated = indicated
        }

        /**
         * Collapsing resets the list to the first 10 tags. super.expanded = false runs first, so
         * the rows removed from mItems are the ones that were actually shown.
         */
        override var expanded: Boolean
            get() = super.expanded
            set(value) {
                if (super.expanded != value) {
                    super.expanded = value
                    if (!value) {
                        childItems.clear()
                        getTags()
                    }
                }
            }

        /**
         * The "next" row holds data 0. max is the number of tags shown, excluding "next", so 10
         * tags plus "next" gives size 11 and loads getTags(20). The focused flag is cleared and
         * set again because another Item ends up at mFocusIndex after the rebuild. For example,
         * "next" is replaced by the 11th tag.
         */
        override fun onClickChild(data: Any) {
            if (data == 0) {
                var max = childItems.size - 1
                if (mFocus) mItems[mFocusIndex].focused = false
                mItems.removeAll(childItems)
                childItems.clear()
                getTags(max + 10)
                val startPos = mItems.indexOf(this) + 1
                mItems.addAll(startPos, childItems)
                if (mFocus) mItems[mFocusIndex].focused = true
                notifyDataSetChanged()
                if (onFocusItemChangedListener != null) onFocusItemChangedListener!!.onFocusChanged()
                return
            }

            // Otherwise a tag is toggled the same way genres are.
            val tag = data as Tag
            tag.state = !tag.state
            for (i in 0 until childItems.size) {
                if (childItems[i].data == tag) {
                    childItems[i].checked = tag.state
                }
            }
            if (!tag.state) indicated = childItems.any { it.checked }
            else indicated = true

            sendAchieve("FirstThemeFilterUsage")
            Data.getInstance().setTagHandled(tag.id, tag.state)
        }
    }

    /**
     * There is one child per list, and data holds its index. A stored name that matches a string
     * resource is shown localized; otherwise the raw name is used. The title is marked whenever
     * the current type is not 1.
     */
    inner class ItemTitleList(context: Context, text: String, icon: Int, activeIcon: Int): ItemTitle(text, icon, activeIcon) {
        init {
            val curType = Data.getInstance().listType
            if (curType != 1) indicated = true
            for (i in 0 until Data.getInstance().listCount) {
                var text = Data.getInstance().getListName(i)
                val resId = V2Helper.getResourceId(text, R.string::class.java)
                if (resId > 0) text = context.getString(resId)
                val item = Item(text, this, i)
                if (i == curType) item.checked = true
                childItems.add(item)
            }
        }

        override val id = 1000L

        /**
         * Ids are 1001 plus the child's position.
         */
        override fun getChildId(item: Item) = 1001L + childItems.indexOf(item)

        /**
         * Works like a radio group: only the clicked index stays checked. These children have no
         * genre or tag parent, so checking them never touches mItemMy.
         */
        override fun onClickChild(data: Any) {
            val type = data as Int
            for (i in 0 until childItems.size) {
                childItems[i].checked = (i == type)
            }
            indicated = (type != 1)
            Data.getInstance().setListTypeHandled(type)
        }
    }

    /**
     * childItems are kept in this order: genre copies, tag copies, the search row when non-empty,
     * and mRemoveItem last. Each copy's data is the original Item, so clicking a copy can reach
     * back to it.
     */
    inner class ItemTitleMy(context: Context, text: String, icon: Int, activeIcon: Int): ItemTitle(text, icon, activeIcon), Data.DataFilterObserver {

        private val mGenres = arrayListOf<Item>()
        private val mTags = arrayListOf<Item>()
        private val mRemoveItem: Item
        private val mSearchItem: Item

        init {
            // mRemoveItem holds data 0 and mSearchItem holds data 1. onClickChild and getChildId
            // tell the rows apart by these values.
            mRemoveItem = Item(context.getString(R.string.root_all), this, 0).apply { checked = true }
            mSearchItem = Item("", this, 1).apply { checked = true }
            updateChildItems()
            Data.getInstance().registerFilterObserver(this)
            onDataSearchChaged(Data.getInstance().searchString)
        }

        /**
         * An empty or null search clears the text, and updateChildItems then leaves the search row
         * out.
         */
        override fun onDataSearchChaged(search: String?) {
            if (search.isNullOrEmpty()) {
                mSearchItem.text = ""
            } else {
                mSearchItem.text = search!!
            }
            updateChildItems()
        }

        override val id = 10000L

        /**
         * Copies have this title as their parent and hold an Item as data, so they get 10003 plus
         * their current position. Their ids therefore change when earlier copies are added or
         * removed.
         */
        override fun getChildId(item: Item): Long {
            return if (item.parent == this) {
                when (item.data) {
                    0 -> 10001L
                    1 -> 10002L
                    else -> 10003L + childItems.indexOf(item)
                }
            } else 10004L + item.parent.getChildId(item)
        }

        /**
         * Clicking a copy passes its original. The copy is removed from mGenres or mTags before
         * the original is toggled off, so the resulting mItemMy.remove call finds no match and
         * changes nothing.
         */
        override fun onClickChild(data: Any) {
            var needUpdate = false
            if (data is Item && (data.parent is ItemTitleGenres || data.parent is ItemTitleTags)) {
                if (data.parent is ItemTitleGenres) {
                    val item = mGenres.firstOrNull { it.data == data }
                    if (item != null) {
                        mGenres.remove(item)
                        needUpdate = true
                    }
                } else {
                    val item = mTags.firstOrNull { it.data == data }
                    if (item != null) {
                        mTags.remove(item)
                        needUpdate = true
                    }
                }
                if (needUpdate) {
                    updateChildItems()
                    data.parent.onClickChild(data.data)
                }

            } else if (data == 1) {
                mSearchItem.text = ""
                Data.getInstance().setSearchString("")
                updateChildItems()
            } else if (data == 0) {
                if (mGenres.isNotEmpty()) {
                    for (i in mGenres.lastIndex downTo 0) {
                        val item = mGenres[i].data as Item
                        mGenres.removeAt(i)
                        item.parent.onClickChild(item.data)
                    }
                }
                if (mTags.isNotEmpty()) {
                    for (i in mTags.lastIndex downTo 0) {
                        val item = mTags[i].data as Item
                        mTags.removeAt(i)
                        item.parent.onClickChild(item.data)
                    }
                }
                if (mSearchItem.text.isNotEmpty()) {
                    mSearchItem.text = ""
                    Data.getInstance().setSearchString("")
                }

                if (mFocus) mItems[mFocusIndex].focused = false
                updateChildItems()
                if (mFocus) mItems[mFocusIndex].focused = true
            }
        }

        /**
         * Called when a genre or tag child becomes checked. A copy of an equal item (same text and
         * parent) only gets its data replaced. New genres go after the last genre copy, and new
         * tags go right after the genres, at the front of the tag section. The +1 for mItems
         * assumes this title sits at index 0. Example: with 2 genre copies and 1 tag copy, a new
         * tag goes to childItems index 2 and mItems index 3.
         */
        fun add(item: Item) {
            val isGenre = item.parent is ItemTitleGenres

            if (isGenre) {
                for (g in mGenres) {
                    if (g.data == item) {
                        g.data = item
                        return
                    }
                }
                val i = Item(item.text, this, item).apply { checked = true }
                val insertPos = if (mGenres.size > 0) {
                    childItems.indexOf(mGenres[mGenres.lastIndex]) + 1
                } else 0
                childItems.add(insertPos, i)
                if (expanded) {
                    mItems.add(insertPos + 1, i)
                    notifyItemInserted(insertPos + 1)
                }
                mGenres.add(i)
            } else {
                for (t in mTags) {
                    if (t.data == item) {
                        t.data = item
                        return
                    }
                }
                val i = Item(item.text, this, item).apply { checked = true }
                val insertPos = mGenres.size
                childItems.add(insertPos, i)
                if (expanded) {
                    mItems.add(insertPos + 1, i)
                    notifyItemInserted(insertPos + 1)
                }
                mTags.add(i)
            }

            // mRemoveItem is checked only when it is the sole child, and the title is marked when
            // anything else is present.
            mRemoveItem.checked = childItems.size == 1
            indicated = childItems.size > 1
        }

        /**
         * For a genre with no copy, only the marker is recomputed. The tag loop stops at the first
         * match, right after removing it from the list being iterated.
         */
        fun remove(item: Item) {
            val isGenre = item.parent is ItemTitleGenres
            if (isGenre) {
                val removeItem = mGenres.firstOrNull { it.data == item }
                if (removeItem == null) {
                    indicated = childItems.size > 1
                    return
                }
                childItems.remove(removeItem)
                mGenres.remove(removeItem)
                if (expanded) {
                    val index = mItems.indexOf(removeItem)
                    mItems.removeAt(index)
                    notifyItemRemoved(index)
                }
            } else {
                for (t in mTags) {
                    if (t.data == item) {
                        if (expanded) {
                            val index = mItems.indexOf(t)
                            mItems.removeAt(index)
                            notifyItemRemoved(index)
                        }
                        childItems.remove(t)
                        mTags.remove(t)
                        break
                    }
                }
            }

            mRemoveItem.checked = childItems.size == 1

            indicated = childItems.size > 1
        }

        /**
         * Captured before the rebuild: true when focus lies beyond the old children, meaning after
         * index oldSize, in which case it shifts by the size change. Example: 3 old children,
         * focus at 5, 4 new children gives focus 6. Inside the block, focus shifts only when the
         * size changed by more than 1. Otherwise the index is kept and the new item at that index
         * is marked focused.
         */
        private fun updateChildItems() {
            val oldSize = childItems.size
            val focusIndexOK = mFocusIndex > childItems.size
            if (expanded) {
                if (mFocus) mItems[mFocusIndex].focused = false
                mItems.removeAll(childItems)
            }
            childItems.clear()
            childItems.addAll(mGenres)
            childItems.addAll(mTags)
            if (mSearchItem.text.isNotEmpty()) childItems.add(mSearchItem)
            // Computed before mRemoveItem is added, so it is checked only when there are no copies
            // and no search row.
            mRemoveItem.checked = childItems.size == 0
            childItems.add(mRemoveItem)
            if (expanded) {
                // Index 1 follows the first title, which sits at row 0.
                mItems.addAll(1, childItems)
                if (mFocus) {
                    if (focusIndexOK) setMFocusIndex(mFocusIndex + (childItems.size - oldSize))
                    else if (childItems.size - oldSize > 1 || oldSize - childItems.size > 1) {
                        setMFocusIndex(mFocusIndex + (childItems.size - oldSize))
                    } else mItems[mFocusIndex].focused = true
                }
                notifyDataSetChanged()
            }
            indicated = childItems.size > 1
        }
    }



    /**
     * data can be a Genre, a Tag, a list index, the markers 0 or 1, or the original Item for
     * copies under mItemMy.
     */
    inner class Item(text: String, val parent: ItemTitle, var data: Any) : ItemAbstract(text) {

        override val id: Long
            get() = parent.getChildId(this)

        /**
         * For genre and tag children, mItemMy is updated before the row's own observers are
         * notified.
         */
        var checked = false
            set(value) {
                if (field != value) {
                    field = value
                    // myItem
                    if (parent is ItemTitleGenres || parent is ItemTitleTags) {
                        if (value) mItemMy.add(this)
                        else mItemMy.remove(this)
                    }

                    observer.notifyObserver {
                        observer.observers!!.forEach { it.onChecked(value) }
                    }
                }
            }

        var enable = true
            set(value) {
                if (field != value) {
                    field = value
                    observer.notifyObserver {
                        observer.observers!!.forEach { it.onEnabled(value) }
                    }
                }
            }

        override fun hashCode() = super.hashCode()

        /**
         * Two items are equal when their text and parent match, regardless of data. indexOf,
         * remove and removeAll in this adapter rely on this.
         */
        override fun equals(other: Any?): Boolean {
            return if (other is Item) text == other.text && parent == other.parent
            else super.equals(other)

        }

        fun onClick() {
            parent.onClickChild(data)
        }
    }

    /**
     * Returns at once if the achievement is already stored. On the main thread, it reruns itself
     * through AppSingleton.addThread so that the request stays off that thread, then checks the
     * preference again. The flag is saved only when status is true. Errors and exceptions are only
     * logged, so a later click sends the code again.
     */
    private fun sendAchieve(code: String) {
        if (mPrefs.getBoolean(code, false)) return
        if (Looper.getMainLooper() == Looper.myLooper()) {
            AppSingleton.addThread("sendRootAchieve", { sendAchieve(code) }); return
        }
        if (mPrefs.getBoolean(code, false)) return
        val json = NetHelper.getJSON("https://user.tvservice.example/setAchieve"
                + "?key=${Auth.getOttKey()}&code=$code")
        try {
            val jo = JSONObject(json)
            if (jo.getBoolean("status")) {
                mPrefs.edit().putBoolean(code, true).apply()
            } else {
                Log.e("SendRootAchieve", "Error: ${jo.getString("error")}")
            }
        } catch (e: Exception) {
            Log.e("SendRootAchieve", "Exception: ${e.message}")
        }
    }
}
