package tv.zaltato.android.internal

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.data.Data
import tv.zaltato.android.util.AppState
import appcore.FavoriteTarget

/**
 * The K3 channel list. It hands on to the main channel list, data/Data (native-data): the
 * channels, packet, rankings, genres, tags, filters and the active channel come from there; the
 * lists that MakeListCoroutine builds from them are kept here.
 */
object Playlist {
    interface PlaylistListener {
        fun onChannelsChanged()
        fun onFilterChanged()
        fun onListRebuilt() {}
        fun onFavoriteChanged(type: FavoriteTarget.FavoriteType)
        fun onActiveChanged() {}
        fun onError(message: String)
        fun onGenreChanged() {}
        fun onTagChanged() {}
    }

    data class ChannelItem(val channel: Channel, val order: Int)

    /** The packet's channels in their numbering order, and its directions (groups of channels by code). */
    class FullList {
        class Item(val code: Int) {
            var selected = false
            var visible = true
        }

        class Group(val code: Int, val children: List<Item>) {
            var selected = false
        }

        val groups = ArrayList<Group>()
        val items = ArrayList<Item>()

        fun directions(): List<Group> = groups

        fun channelIds(): IntArray {
            val channels = Data.getInstance().channels
            return List(channels.size()) { channels.valueAt(it) }.sortedBy { it.number }.map { it.id }.toIntArray()
        }
    }

    /** The user's own lists: currentIndex -1 shows the packet's list, else that list's items. */
    class CustomLists {
        class Item(val id: Int, val customOrder: Int)

        var currentIndex = -1
        val lists = ArrayList<List<Item>>()

        fun items(): List<Item>? = lists.getOrNull(currentIndex)

        /** The lists' names, by list id, in the order of lists. */
        class Entry(val id: Int, var name: String)

        val items = ArrayList<Entry>()

        val id: Int get() = items.getOrNull(currentIndex)?.id ?: -1

        fun currentName() = items.getOrNull(currentIndex)?.name ?: ""

        fun find(name: String) = items.firstOrNull { it.name == name }

        /** The list shown, as the delete dialog names it. */
        fun summary() = currentName()
    }

    val customListsCount get() = customLists?.items?.size ?: 0

    /** A custom list named [name], holding the list shown when [copy], shown at once. */
    fun addCustomList(name: String, copy: Boolean) {
        val lists = customLists ?: return
        lists.items.add(CustomLists.Entry((lists.items.maxOfOrNull { it.id } ?: 0) + 1, name))
        lists.lists.add(if (copy) activeList.mapIndexed { i, item -> CustomLists.Item(item.channel.id, i) } else emptyList())
        lists.currentIndex = lists.items.lastIndex
        makeList()
    }

    /** Deletes the custom list shown; the packet's list is shown again. */
    fun deleteCustomList() {
        val lists = customLists ?: return
        if (lists.currentIndex !in lists.items.indices) return
        lists.items.removeAt(lists.currentIndex)
        lists.lists.removeAt(lists.currentIndex)
        lists.currentIndex = -1
        makeList()
    }

    /** The format shown (see activeFormatId) with its name. */
    val activeFormat get() = Format(activeFormatId, Data.getInstance().getFormatName(activeFormatId) ?: "", true)

    /**
     * Shows one list alone (type -1: a format id shl 8, or a custom list's index shl 8 or 1), or
     * filters by one genre (0) or tag (1) alone; true when the list is made again.
     */
    fun selectSingle(type: Int, id: Int): Boolean {
        when (type) {
            -1 -> if (id and 0xff == 1) customLists?.currentIndex = id shr 8 else {
                customLists?.currentIndex = -1
                activeFormatId = id shr 8
            }
            0 -> filter = EpgFilter(intArrayOf(id), filter.tags)
            1 -> filter = EpgFilter(filter.genges, intArrayOf(id))
            else -> return false
        }
        makeList()
        return true
    }

    /** Adds ([value]) or removes the genres (type 0) or tags (1) [ids] to or from the filter. */
    fun setSelected(type: Int, ids: IntArray, value: Boolean) {
        fun change(old: IntArray) = if (value) (old + ids).distinct().toIntArray() else old.filter { it !in ids }.toIntArray()
        filter = if (type == 0) EpgFilter(change(filter.genges), filter.tags) else EpgFilter(filter.genges, change(filter.tags))
        makeList()
    }

    /** The active list's make-up changed ([kind] says what): the list is made again. */
    fun notifyChangeActive(kind: Int) = makeList()

    /** The channel played before the active one. */
    var lastActiveChannel: Channel? = null
        private set

    val mObservers = ArrayList<PlaylistListener>()
    val updateListHandler = Handler(Looper.getMainLooper())
    val clearListHandler = Handler(Looper.getMainLooper())
    var activeList = emptyArray<ChannelItem>()
        set(value) {
            field = value
            AppState.channels.value = value.toList()
        }
    var customLists: CustomLists? = CustomLists()
    val fullList = FullList()
    /** -3 channels with a source stream, -2 favourites, -1 all, 0 HD, else one format. */
    var activeFormatId = -1
    /** -1 by channel order, 0 the top ranking, above 0 the trends. */
    var sort = -1
    var filter = EpgFilter(IntArray(0), IntArray(0))
    private val channelCache = HashMap<Int, Channel>()
    private val genres = HashMap<Int, GenreTagItem>()
    private val tags = HashMap<Int, GenreTagItem>()

    val packet: String get() = Data.getInstance().packName ?: ""

    val sorts: Map<String, IntArray> get() = listOf("top", "trends").associateWith { Data.getInstance().getSort(it) ?: IntArray(0) }

    /** Above 0 while a custom list is shown. */
    val customListsActive: Int get() = if (customLists?.items() != null) 1 else 0

    /** The sort the user picked (see sort); setting it rebuilds the list. */
    var sortIndex: Int
        get() = sort
        set(value) {
            sort = value
            makeList()
        }

    fun registerObserver(listener: PlaylistListener) {
        mObservers.add(listener)
    }

    fun unregisterObserver(listener: PlaylistListener) {
        mObservers.remove(listener)
    }

    fun makeList() {
        updateListHandler.removeCallbacksAndMessages(null)
        CoroutineScope(Dispatchers.Main).launch { MakeListCoroutine().run() }
    }

    fun makeListOld() {
        updateListHandler.removeCallbacksAndMessages(null)
        CoroutineScope(Dispatchers.Main).launch { MakeListOldCoroutine().run() }
    }

    /** True when the main list, with its genre, tag and search filters, holds the channel. */
    fun nativeInSelected(id: Int) = Data.getInstance().activeList?.contains(id) == true

    fun internalGetChannel(id: Int): Channel? = channelCache[id] ?: Data.getInstance().getChannelById(id)?.let {
        val data = Data.getInstance()
        Channel(it.id, data.getFormatName(it.format) == "hd", it.number, it.ratio, it.format, 0, false, it.isChild,
            it.getUrl(AppSingleton.getAppContext()), it.title, it.fav, false, false).also { channel -> channelCache[id] = channel }
    }

    val activeChannel: Channel? get() = Data.getInstance().activeChannel?.let { internalGetChannel(it.id) }

    /** The playing channel's id, or -1 when none plays. */
    val activeChannelId: Int get() = Data.getInstance().activeChannel?.id ?: -1

    fun getChannel(id: Int): Channel? = internalGetChannel(id)

    /**
     * The channel after [id] (the playing one when [id] is 0) in the list shown. Past the end it
     * wraps to the first when [wrap], else it stays on the last (a held key); 0 for an empty list.
     */
    fun getNextId(id: Int, wrap: Boolean) = stepId(id, 1, wrap)

    fun getPrevId(id: Int, wrap: Boolean) = stepId(id, -1, wrap)

    private fun stepId(id: Int, step: Int, wrap: Boolean): Int {
        val ids = Data.getInstance().activeList?.takeIf { it.isNotEmpty() } ?: return 0
        val from = ids.indexOf(if (id > 0) id else activeChannelId)
        var index = from + step
        if (index !in ids.indices) index = if (wrap) (if (step > 0) 0 else ids.lastIndex) else from.coerceIn(ids.indices)
        return ids[index]
    }

    /** The id of the channel with this number in the full list, or 0 when no channel has it. */
    fun getChannelIdByNumber(number: Int): Int = Data.getInstance().channels.let { channels ->
        (0 until channels.size()).map { channels.valueAt(it) }.firstOrNull { it.number == number }?.id ?: 0
    }

    fun setActiveChannel(id: Int) {
        val last = activeChannel
        if (Data.getInstance().setActiveChannel(id)) {
            if (last != null && last.id != id) lastActiveChannel = last
            AppState.activeChannelId.value = id
            mObservers.forEach { it.onActiveChanged() }
        }
    }

    fun setFavorite(id: Int, value: Boolean, type: FavoriteTarget.FavoriteType) {
        if (type == FavoriteTarget.FavoriteType.CHANNEL) Data.getInstance().getChannelById(id)?.fav = value
        mObservers.forEach { it.onFavoriteChanged(type) }
    }

    fun getGenres(): List<GenreTagItem> {
        val data = Data.getInstance()
        return List(data.genresCount) { data.getGenre(it) }.map { genres.getOrPut(it.id) { GenreTagItem(it.id, it.name, false, 1) } }
    }

    fun getTags(): List<GenreTagItem> {
        val data = Data.getInstance()
        return List(data.tagsCount) { data.getTag(it) }.map { tags.getOrPut(it.id) { GenreTagItem(it.id, it.name, false, 2) } }
    }

    fun getGenre(id: Int) = getGenres().firstOrNull { it.id == id }

    /** Reads the genres' and tags' names again (after a change of language). */
    fun reloadMeta() {
        genres.clear()
        tags.clear()
        mObservers.toList().forEach {
            it.onGenreChanged()
            it.onTagChanged()
        }
    }

    fun getTag(id: Int) = getTags().firstOrNull { it.id == id }

    fun clear() {
        activeList = emptyArray()
        channelCache.clear()
        genres.clear()
        tags.clear()
        updateListHandler.removeCallbacksAndMessages(null)
    }
}
