package mediaplayer

import android.content.Context
import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import metaitems.MetaIcon
import metaitems.MetaItem
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.data.Data

/**
 * What the media player plays, from the screen's arguments: [streamList] (the first played), its
 * [title], and, with more than one stream, a row of them.
 */
abstract class PlayerDataModel(private val streamList: List<String>, title: String?) : ViewModel() {
    private val source = MutableStateFlow(streamList.firstOrNull())

    val rowItems: StateFlow<List<MetaItem>?> = MutableStateFlow(streamList.takeIf { it.size > 1 }?.map(::StreamItem))
    val playRequest: Flow<String> = source.filterNotNull()
    val currentMedia: StateFlow<String?> = MutableStateFlow(title ?: streamList.firstOrNull()?.let(::fileName))
    val streams: StateFlow<List<String>?> = MutableStateFlow(streamList)
    val streamSource: Flow<String> = source.filterNotNull()
    val dataSource: Flow<String?> = source

    /** The audio track to prefer: the device's language. */
    val audioTrack: StateFlow<String?> = MutableStateFlow(Locale.getDefault().language)

    /** Keeps where [trackId] (the stream) was left, in ms. */
    fun saveProgress(trackId: String?, position: Long) =
        AppSingleton.getPreference().edit().putLong("player_progress_$trackId", position).apply()

    /** Whether the row of streams takes room under the controls. */
    fun hasBottomOffset() = streamList.size > 1
}

private fun fileName(url: String) = Uri.parse(url).lastPathSegment ?: url

/** A stream of the row, titled by its file name. */
class StreamItem(val url: String) : MetaItem {
    override fun title(context: Context) = fileName(url)

    override fun spannedTags(context: Context): CharSequence? = null

    override suspend fun loadDescription(context: Context): CharSequence? = null

    override val icon: MetaIcon? = null
}

/** A stream at an address ("player_data_url"). */
class UrlDataModel(handle: SavedStateHandle) : PlayerDataModel(listOfNotNull(handle.get<String>("player_data_url")), null)

/** An audio stream ("player_data_audio"). */
class AudioDataModel(handle: SavedStateHandle) : PlayerDataModel(listOfNotNull(handle.get<String>("player_data_audio")), null)

/** Files, played in turn ("player_data_files"). */
class FilesDataModel(handle: SavedStateHandle) :
    PlayerDataModel(handle.get<ArrayList<String>>("player_data_files").orEmpty(), null)

/** The programme "player_zaltato_epg_id" of channel "player_zaltato_channel_id": the channel's stream under its title. */
class EpgDataModel(handle: SavedStateHandle) : PlayerDataModel(
    listOfNotNull(channel(handle)?.getUrl(AppSingleton.getAppContext())), channel(handle)?.title,
)

private fun channel(handle: SavedStateHandle) = handle.get<Int>("player_zaltato_channel_id")?.let { Data.getInstance().getChannelById(it) }

/** A lesson ("player_learn_id"): no file of the tree tells where a lesson's stream is, so there is none to play. */
class LearnDataModel(handle: SavedStateHandle) : PlayerDataModel(emptyList(), null)
