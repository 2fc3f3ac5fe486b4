package ott

import account.Account
import java.util.function.Supplier
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import tv.zaltato.ott.data.PlaylistData
import playlist.FilterEntry
import playlist.FilterGroup
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.data.Auth
import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data
import tv.zaltato.android.internal.Playlist
import tv.zaltato.android.player.Player
import appcore.FavoriteTarget
import player.PlayerControl2
import player.StreamDetails
import player.StreamEntry

/** The Hilt generation's OTT data service, handing on to the main version's data (Data). */
class OttService {
    private val player by lazy { PlayerControl2() }

    /** The channels being played: the active channel, or none. */
    val channels = Supplier<List<Channel>> { listOfNotNull(Data.getInstance().activeChannel) }

    /** The audio tracks of the stream playing, read again each time the player reports the video's size. */
    val tracks: Flow<List<StreamDetails>> get() = player.signalInfo.map { player.audioTracks() }

    private var heldChannelId = -1

    /**
     * Whether channels may switch (false while the media player is open). Turning it off holds the
     * main version's active channel; [changed] tells whether another has been chosen since.
     */
    var switchAllowed = true
        set(value) {
            if (!value) heldChannelId = Data.getInstance().activeChannelId
            field = value
        }

    /** Whether the active channel is no longer the one held when switching was turned off. */
    val changed: Boolean get() = Data.getInstance().activeChannelId != heldChannelId

    /** Plays the active channel (after switching was held). */
    fun smartSwitch() {
        Data.getInstance().activeChannel?.let { Player.getInstance().play(it) }
    }

    /** The sections shown, the current first: the user's list (list type 0, favourites) or the packet's channels (1). */
    val sectionHistory = SectionHistory { listOf(if (Data.getInstance().listType == 0) OttSection.PLAYLIST else OttSection.CHANNELS) }

    /** The list shown, once the main data's channel list is made (null before). */
    val playlist: OttPlaylist? get() = if (isAvailable()) OttPlaylist() else null

    /** The main data's lists, once its channel list is made (null before). */
    val playlists: OttPlaylists? get() = if (isAvailable()) OttPlaylists() else null

    /** Whether the main data's channel list is made. */
    fun isAvailable() = state.value == OttState.READY

    /** True while the main data's channel list is made, false while it loads. */
    val activeState: Flow<Boolean> get() = state.map { it == OttState.READY }

    /** Each change of the packet's channels. */
    val channelsFlow: Flow<Unit> get() = playlistChanges { it == CHANNELS }

    /** Each rebuild or new filter of the list shown. */
    val playlistFlow: Flow<Unit> get() = playlistChanges { it != CHANNELS }

    /** The K3 list's (internal.Playlist's) changes of the kinds [accept] takes. */
    private fun playlistChanges(accept: (Int) -> Boolean): Flow<Unit> = callbackFlow {
        val listener = object : Playlist.PlaylistListener {
            fun send(kind: Int) {
                if (accept(kind)) trySend(Unit)
            }

            override fun onChannelsChanged() = send(CHANNELS)
            override fun onFilterChanged() = send(FILTER)
            override fun onListRebuilt() = send(REBUILT)
            override fun onFavoriteChanged(type: FavoriteTarget.FavoriteType) {}
            override fun onActiveChanged() {}
            override fun onError(message: String) {}
        }
        Playlist.registerObserver(listener)
        awaitClose { Playlist.mObservers.remove(listener) }
    }

    private companion object {
        const val CHANNELS = 0
        const val FILTER = 1
        const val REBUILT = 2
    }

    /** The player's stream choices. */
    val streams: Flow<List<StreamEntry>> get() = player.streamsLive

    /** The data's state, as the player's OTT model follows it. */
    val changes: Flow<OttState> get() = state

    /** Whether the remote's channel keys switch channels. */
    var channelSwitchingEnabled = true

    /** Whether the activity is on screen. */
    var isActivityVisible = false

    /** What the UI may do; [UiControl.None] closes the activity. */
    val uiControl = MutableStateFlow<UiControl>(UiControl.Full)

    private val mutableState = MutableStateFlow(OttState.of(Data.getInstance().state))

    /** The main data's state: [OttState.READY] once its channel list is made. */
    val state: StateFlow<OttState> = mutableState.asStateFlow()

    init {
        Data.getInstance().registerInitObserver(object : Data.DataInitObserver {
            override fun onChangeDataState(state: Int) {
                mutableState.value = OttState.of(state)
            }

            override fun onInitProgress(value: Int, max: Int) {}
        })
    }

    /** The current list's channels, in the list's order. */
    fun channelList(): List<ListEntry> = OttPlaylist().channels().map(::ListEntry)

    /** A place in the channel list: its channel. */
    class ListEntry(val channel: ChannelEntry)

    fun currentChannelId(): Int = Data.getInstance().activeChannelId

    /** Makes the channel [id] of the current list the active one. */
    fun switchChannel(id: Int) {
        val position = channelList().indexOfFirst { it.channel.id == id }
        if (position >= 0) Data.getInstance().setActiveChannelPosition(position)
    }

    sealed class UiControl {
        object Full : UiControl()
        object None : UiControl()
    }

    /** The signed-in session, or null before sign-in. */
    val session: Session? get() = Auth.getAccountName()?.let { Session(it) }

    /** A sign-in session: its account is the one Auth signed in. */
    class Session(private val accountName: String) {
        fun currentAccount(): Account? = Account(accountName)
    }
}

/** The OTT data's states: loading until the channel list is made, then ready (an error goes back to loading). */
enum class OttState {
    LOADING, READY;

    companion object {
        fun of(dataState: Int) = if (dataState == Data.STATE_COMPLETE) READY else LOADING
    }
}

/** The parts of the OTT data a screen shows: the packet's channels, or the user's list. */
enum class OttSection { CHANNELS, PLAYLIST }

/** The sections shown, the current first. */
class SectionHistory(private val current: () -> List<OttSection>) {
    fun items(): List<OttSection> = current()
}

/** The list of the main version's data that is shown. */
class OttPlaylist {
    /** Whether it is narrowed to a group (a genre or tag filter is on). */
    fun isGroup(): Boolean = Data.getInstance().isActiveTags

    /** Its channels, in its order. */
    fun channels(): List<ChannelEntry> = Data.getInstance().let { data ->
        (0 until data.channelsCount).mapNotNull { data.getChannelByPosition(it) }
    }

    /** The genres and tags it can be narrowed to. */
    val source: FilterGroup? get() = OttPlaylists().filter.group

    /** The user's own lists (K3's custom lists). */
    val customLists = CustomLists()

    /** The user's list shown, or the whole list. */
    val filter: PlaylistData.Filter get() = Playlist.customLists?.takeIf { it.currentIndex >= 0 }
        ?.let { PlaylistData.Filter.CustomList(it.id.toLong()) } ?: PlaylistData.Filter.All

    val changeListener: ChangeListener? = ChangeListener(ChangeHandler())

    class ChangeListener(val handler: ChangeHandler?)

    /** Tells the list's listeners of a change: K3's list is made again. */
    class ChangeHandler {
        fun notifyChanged() = Playlist.makeList()
    }

    /** K3's custom lists: their ids, each one's channel ids (changes written back) and the packet's channel ids. */
    class CustomLists {
        class Entry(val id: Long, val name: String)

        val entries: List<Entry> get() = Playlist.customLists?.items.orEmpty().map { Entry(it.id.toLong(), it.name) }

        val channelLists: Map<Long, MutableList<Int>> get() = Playlist.customLists?.items.orEmpty()
            .mapIndexed { index, entry -> entry.id.toLong() to ListChannels(index) }.toMap()

        val channels: Set<Int> get() = Playlist.fullList.channelIds().toSet()
    }

    /** The channel ids of K3's custom list [list]; each change is written back to it, in the new order. */
    private class ListChannels(private val list: Int) : AbstractMutableList<Int>() {
        private val items get() = Playlist.customLists?.lists?.getOrNull(list).orEmpty()

        override val size get() = items.size
        override fun get(index: Int) = items[index].id
        override fun add(index: Int, element: Int) = write { it.add(index, element) }
        override fun removeAt(index: Int) = get(index).also { write { ids -> ids.removeAt(index) } }
        override fun set(index: Int, element: Int) = get(index).also { write { ids -> ids[index] = element } }

        private fun write(change: (MutableList<Int>) -> Unit) {
            val ids = items.map { it.id }.toMutableList().also(change)
            Playlist.customLists?.lists?.set(list, ids.mapIndexed { order, id -> Playlist.CustomLists.Item(id, order) })
        }
    }

    /** Its channels, each keyed by id, in the group of the list shown (Data's list type). */
    val info: Info get() = Info(channels().associate { it.id as Int? to Info.Entry(Data.getInstance().listType) })

    class Info(val entries: Map<Int?, Entry>) {
        class Entry(val groupId: Int)
    }

    /** Makes channel [id] the active one. */
    fun select(id: Int) = Data.getInstance().let { data ->
        channels().indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let(data::setActiveChannelPosition)
    }
}

/** The main version's lists (Data's list types, the one shown selected) and their genre and tag filter. */
class OttPlaylists {
    /** The list shown. */
    val current: OttPlaylist get() = OttPlaylist()

    /** A list: its list type and name. */
    class Item(val id: Long, val name: String, val selected: Boolean)

    fun items(): List<Item> = Data.getInstance().let { data ->
        (0 until data.listCount).map { Item(it.toLong(), data.getListName(it).orEmpty(), it == data.listType) }
    }

    fun hasSelection() = items().any { it.selected }

    /** The genres (list 1) and tags (list 2, [FilterEntry.extras] their entry) as one filter group. */
    val filter: Filter get() = Data.getInstance().let { data ->
        val genres = (0 until data.genresCount).mapNotNull { i -> data.getGenre(i)?.let { FilterEntry(it.id, i, it.name, it.state, 1, 0) } }
        val tags = (0 until data.tagsCount).mapNotNull { i -> data.getTag(i)?.let { FilterEntry(it.id, i, it.name, it.state, 2, it.entry) } }
        Filter(FilterGroup(AppSingleton.getAppContext().getString(R.string.filter_title_genres), genres + tags))
    }

    class Filter(val group: FilterGroup)
}
