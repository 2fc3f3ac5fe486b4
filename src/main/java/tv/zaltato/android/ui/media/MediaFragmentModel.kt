/*
 * Holds screen state for one media item. On creation it loads the item's details by id and turns
 * them into display-ready MediaData. That data, the selected season and a playback phase are
 * exposed as state flows, while error messages go out through a channel-backed flow. A play
 * request moves the phase from SHOW to PREPARE, fetches a stream url, builds a playlist request
 * and hands it to the shared player. It ends in PLAY, or back in SHOW with a message on error. The
 * nested factory supplies the id through the Int constructor.
 */
package tv.zaltato.android.ui.media

import android.util.Log
import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import util.toDisplayName
import content.MediaData
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch
import network.MediaApi
import network.MediaResult
import player.ChildLock
import playlist.PlaylistItem
import playlist.PlaylistRequest
import tv.zaltato.android.AppSingleton as App
import tv.zaltato.android.R

@Keep
class MediaFragmentModel(private val id: Int) : ViewModel() {

    /**
     * This is a rendezvous channel, so trySend delivers only while a collector is waiting. Because
     * of consumeAsFlow, the message flow can be collected only once.
     */
    private val _message = Channel<String>()
    val message = _message.consumeAsFlow()

    private val _data = MutableStateFlow<MediaData?>(null)
    val data = _data.asStateFlow()

    /**
     * Starts at SHOW; only the two play methods change it.
     */
    private val _state = MutableStateFlow(PlaybackState.SHOW)
    val state = _state.asStateFlow()

    private val _season = MutableStateFlow<MediaData.Season?>(null)
    val season = _season.asStateFlow()

    private val api = MediaApi()

    init {
        setData(id)
    }

    fun getId() = id

    override fun onCleared() {
        Log.e("MediaFragmentModel", "CLEAR")
        super.onCleared()
    }

    /**
     * episodeId is used as a position in the selected season's episode list, not as an episode id.
     * setSeason must have picked a season first; otherwise only a message is sent.
     */
    fun playSeries(episodeId: Int) {
        val season = season.value
        if (season == null) {
            _message.trySend("Not Found DATA")
            return
        }

        _state.value = PlaybackState.PREPARE
        viewModelScope.launch {
            val contentId = season.episodes[episodeId].id
            when (val result = api.loadUrl(contentId)) {
                is MediaResult.Error -> {
                    _message.trySend(result.message)
                    _state.value = PlaybackState.SHOW
                }
                is MediaResult.Success -> {
                    // Holds the selected episode's position in the reversed list. With episodes a,
                    // b, c and a selected, the reversed order is c, b, a, so index ends at 2.
                    var index = -1
                    // The playlist lists the episodes in reverse order; only the selected one gets its url.
                    val request = PlaylistRequest(
                        season.episodes.asReversed().mapIndexed { i, e ->
                            PlaylistItem(
                                id = e.id,
                                url = if (e.id == contentId) {
                                    index = i
                                    result.data
                                } else "",
                                type = e.image,
                                title = data.value?.title ?: "---",
                                subtitle = "${season.title}, ${e.title}"
                            )
                        }.toTypedArray(),
                        index
                    )
                    // The player gets the request before the state turns to PLAY.
                    ChildLock.player.play(request)
                    _state.value = PlaybackState.PLAY
                }
            }
        }
    }

    fun playVideo() {
        val data = data.value
        if (data == null) {
            _message.trySend("Not Found DATA")
            return
        }

        _state.value = PlaybackState.PREPARE
        viewModelScope.launch {
            when (val result = api.loadUrl(data.id)) {
                is MediaResult.Error -> {
                    _message.trySend(result.message)
                    _state.value = PlaybackState.SHOW
                }
                is MediaResult.Success -> {
                    // Builds a single-item playlist that starts at 0. The item's id is the model's
                    // constructor id, not data.id.
                    val request = PlaylistRequest(
                        arrayOf(
                            PlaylistItem(
                                id = id,
                                url = result.data,
                                type = data.image,
                                title = data.title,
                                subtitle = ""
                            )
                        ),
                        0
                    )
                    ChildLock.player.play(request)
                    _state.value = PlaybackState.PLAY
                }
            }
        }
    }

    /**
     * Each call launches its own load, and whichever load finishes last sets data.
     */
    fun setData(id: Int) {
        viewModelScope.launch {
            getData(id)
        }
    }

    /**
     * An unknown id, or data that has not loaded yet, leaves the current season unchanged.
     */
    fun setSeason(id: Int) {
        _data.value?.seasons?.find { it.id == id }?.let {
            _season.value = it
        }
    }

    /**
     * A success flattens the response into display strings: an age of 12 becomes "12+", and a zero
     * age or IMDb rating becomes an empty string.
     */
    private suspend fun getData(id: Int) {
        when (val data = api.loadData(id)) {
            is MediaResult.Error -> _message.trySend(data.message)
            is MediaResult.Success -> with(data.data) {
                _data.value = MediaData(
                    id = this.id,
                    title = title,
                    image = image,
                    type = type,
                    age = if (age > 0) "${age}+" else "",
                    imdb = if (imdb > 0) "IMDb: $imdb" else "",
                    info = mutableListOf<String>().apply {
                        if (country.isNotEmpty()) add(country)
                        add(year)
                        // The first genre goes through toDisplayName and the rest are
                        // lowercased.
                        genres.forEachIndexed { index, genre ->
                            add(if (index > 0) genre.name.lowercase() else genre.name.toDisplayName())
                        }
                        // Integer division by 60 means a duration of 125 yields "2" followed by
                        // the short minutes label.
                        if (duration > 0) add("${duration / 60} ${App.getAppContext().getString(R.string.short_minutes)}")
                    }.joinToString(", "),
                    roles = persons.filter { it.role == "ROLE" }.joinToString(", ") { it.name },
                    ads = ads.map { it.title },
                    seasons = seasons.map { MediaData.Season(it.id, it.title, it.episodes.map { e -> MediaData.Season.Episode(e.id, e.title, e.description, e.image) }) },
                    persons = persons.map { MediaData.Person(it.id, it.name, it.image, it.role) },
                    extras = extras.map { MediaData.Extra(it.id, it.title, it.image, it.type, it.age, it.rating, it.country, it.year, it.duration, it.description) }
                )
            }
        }
    }

    enum class PlaybackState {
        SHOW, PREPARE, PLAY
    }

    class IdViewModelFactory(private val modelId: Int) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass : Class<T>) : T {
            // Reflection requires the requested class to have a public constructor taking one Int;
            // @Keep keeps MediaFragmentModel's constructor from being removed by shrinking.
            return modelClass.getConstructor(Int::class.java).newInstance(modelId)
        }
    }
}
