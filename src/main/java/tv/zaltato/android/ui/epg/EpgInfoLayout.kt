/*
 * Shows one programme guide entry (title, description, start date, time range, and a genre and tag
 * line) with favorite, catch-up and bookmark indicators, and keeps them current while attached.
 * onFinishInflate looks up the child views that every other method writes to, so bind and
 * setVisibility must not run before it. bind stores the entry in currentItem and fills the views;
 * favorite, bookmark and favorite-type callbacks from the observers registered in
 * onAttachedToWindow redraw only the parts that changed. Becoming visible with an empty title
 * makes the view load an entry itself: ProgressProvider's current item first, otherwise the guide
 * entry at the present time for the active channel.
 */
package tv.zaltato.android.ui.epg

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import appcore.AppConfig
import appcore.FavoriteTarget
import appcore.ProgressProvider

import tv.zaltato.android.R
import tv.zaltato.android.internal.Epg
import tv.zaltato.android.internal.EpgItem
import tv.zaltato.android.internal.Playlist

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EpgInfoLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ProgressProvider.ProgressListener,
    Epg.EpgListener, Playlist.PlaylistListener {

    /**
     * Entry last passed to bind. Callbacks compare ids against it, and updateGenreTags reads its
     * genre and tags. Hiding the view keeps it so the indicators can be redrawn.
     */
    private var currentItem: EpgItem? = null

    private lateinit var indicatorFavorite: ImageView
    private lateinit var indicatorCatchUp: ImageView
    private lateinit var indicatorBookmark: ImageView
    lateinit var textBlock: View
    private lateinit var title: TextView
    private lateinit var description: TextView
    private lateinit var date: TextView
    private lateinit var time: TextView
    private lateinit var tags: TextView
    /**
     * Catch-up flag from the last bind. setVisibility passes it on when it binds an entry fetched
     * for the active channel.
     */
    private var catchUp = false

    private val favoriteColor: Int

    /**
     * Both formatters use the AppConfig locale and are fed milliseconds, because bind multiplies
     * the entry's second-based start and stop by 1000.
     */
    private val dateFormatter = SimpleDateFormat("EEEE, dd MMM", AppConfig.getLocale())
    private val timeFormatter = SimpleDateFormat("HH:mm", AppConfig.getLocale())

    /**
     * Resolved once from the theme attribute colorFavorite. It colors the genre and tags flagged
     * as the user's own.
     */
    init {
        val typedValue = TypedValue()
        context.theme.resolveAttribute(R.attr.colorFavorite, typedValue, true)
        favoriteColor = typedValue.data
    }

    /**
     * A favorite gets full opacity and the filled icon; anything else gets 0.3 alpha and the
     * border icon. The drawable is mutated before tinting, so the tint stays on this copy. A
     * positive progId alone is enough for the favorite color, just shown faded.
     */
    fun setFavorite2(isFavorite: Boolean, hasProgId: Boolean) {
        indicatorFavorite.alpha = if (isFavorite) 1f else 0.3f
        indicatorFavorite.setImageDrawable(ContextCompat.getDrawable(indicatorFavorite.context,
            if (isFavorite) R.drawable.favorite_fill else R.drawable.favorite_border)
            ?.mutate()
            ?.apply {
                val tint: Int? = if (isFavorite || hasProgId)
                    ContextCompat.getColor(indicatorFavorite.context, R.color.favorite) else -1
                if (tint != null) setTint(tint) else setTintList(null)
            })
    }

    /**
     * Same pattern as setFavorite2, with one icon whose tint and alpha depend only on isBookmark.
     */
    private fun setBookmark(isBookmark: Boolean) {
        indicatorBookmark.alpha = if (isBookmark) 1f else 0.3f
        indicatorBookmark.setImageDrawable(
            ContextCompat.getDrawable(indicatorBookmark.context, R.drawable.ic_baseline_queue_play_next)
                ?.mutate()
                ?.apply {
                    val tint: Int? = if (isBookmark) ContextCompat.getColor(indicatorBookmark.context, R.color.bookmark) else -1
                    if (tint != null) setTint(tint) else setTintList(null)
                })
    }

    /**
     * Does nothing until bind has set currentItem. The text is built on the main dispatcher and
     * assigned at the end. Genres or tags that Playlist cannot resolve are skipped. For example,
     * genre "news" (not own) and own tag "live" give "News #live ", with only "#live" colored.
     */
    fun updateGenreTags() {
        currentItem?.let { programItem ->
            CoroutineScope(Dispatchers.Main).launch {
                val spannableBuilder = SpannableStringBuilder()
                // The user's own genres and tags are highlighted with the favorite color
                Playlist.getGenre(programItem.genre)?.let { genre ->
                    if (genre.my) {
                        spannableBuilder.append(
                            genre.name.capitalize(Locale.getDefault()), ForegroundColorSpan(favoriteColor), Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    } else {
                        spannableBuilder.append(genre.name.capitalize(Locale.getDefault()))
                    }
                    spannableBuilder.append(" ")
                }
                programItem.tags.forEach {
                    Playlist.getTag(it)?.let { tag ->
                        if (tag.my) {
                            spannableBuilder.append(
                                "#${tag.name}", ForegroundColorSpan(favoriteColor), Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                        } else {
                            spannableBuilder.append("#${tag.name}")
                        }
                        spannableBuilder.append(" ")
                    }
                }
                tags.text = spannableBuilder
            }
        }
    }

    /**
     * Ignored unless the change concerns the entry on screen.
     */
    override fun onBookmarkChanged(id: Int, isBookmark: Boolean) {
        if (currentItem?.id == id) {
            setBookmark(isBookmark)
        }
    }

    override fun onChannelsChanged() {}

    override fun onFavoriteChanged(id: Int, isFavorite: Boolean) {
        currentItem?.let {
            if (it.id == id) {
                // progId > 0 is passed as hasProgId, matching bind.
                setFavorite2(isFavorite, it.progId > 0)
            }
        }
    }

    override fun onGenreChanged() {}

    override fun onTagChanged() {}

    override fun onFavoriteChanged(type: FavoriteTarget.FavoriteType) {
        // Any favorite-type change rebuilds the genre and tag line, the only place the own-item
        // coloring appears.
        updateGenreTags()
    }

    override fun onFilterChanged() {}

    override fun onAttachedToWindow() {
        // Each registration here is removed again in onDetachedFromWindow.
        Playlist.registerObserver(this)
        ProgressProvider.addListener(this)
        Epg.registerObserver(this)
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Playlist.unregisterObserver(this)
        ProgressProvider.removeListener(this)
        Epg.unregisterObserver(this)
    }

    /**
     * Assigns the lateinit views. With favorites disabled, the indicator is hidden but
     * setFavorite2 still updates it.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        indicatorFavorite = findViewById(R.id.indicatorFavorite)
        indicatorCatchUp = findViewById(R.id.indicatorCatchUp)
        indicatorBookmark = findViewById(R.id.indicatorBookmark)
        if (!AppConfig.values.features.favoritesEnabled) {
            indicatorFavorite.visibility = GONE
        }
        textBlock = findViewById(R.id.infoTextBlock)
        title = findViewById(R.id.title)
        tags = findViewById(R.id.tags)
        description = findViewById(R.id.description)
        date = findViewById(R.id.date)
        time = findViewById(R.id.time)
    }

    override fun onError(message: String) {}

    override fun onLoading(isLoading: Boolean) {}

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }

    @SuppressLint("SetTextI18n", "DefaultLocale")
    fun bind(programme: EpgItem, channelId: Int, catchUp: Boolean) {
        indicatorCatchUp.alpha = if (catchUp) 1f else 0.3f
        indicatorCatchUp.setImageResource(if (catchUp) R.drawable.ic_baseline_archive else R.drawable.ic_outline_archive)
        setBookmark(programme.bookmark)
        setFavorite2(programme.favorite, programme.progId > 0)
        // Cleared first so the previous entry's tags do not linger while updateGenreTags builds
        // the new line.
        tags.text = ""
        // The catchUp field follows the argument here, and setVisibility reuses it later.
        if (catchUp) {
            currentItem = programme
            this.catchUp = catchUp
        } else {
            this.catchUp = false
            if (currentItem?.channelId != channelId) {
                currentItem = programme
            }
        }
        currentItem = programme
        title.text = programme.title
        description.text = programme.text
        // The date line is capitalized because day names may start lowercase in some locales.
        date.text = dateFormatter.format(programme.start * 1000L).capitalize(Locale.getDefault())
        // Formats as start and stop clock times, for example "20:00 - 21:30".
        time.text = timeFormatter.format(programme.start * 1000L) + " - " + timeFormatter.format(programme.stop * 1000L)
        updateGenreTags()
    }

    @SuppressLint("SetTextI18n", "DefaultLocale")
    override fun setVisibility(visibility: Int) {

        super.setVisibility(visibility)
        // An empty title means nothing is bound, because hiding clears it.
        if (visibility == VISIBLE) {
            if (title.text.isEmpty()) {
                CoroutineScope(Dispatchers.Main).launch {
                    // While ProgressProvider is active, its current item is bound as catch-up, and
                    // the guide lookup is skipped.
                    if (ProgressProvider.isActive) {
                        ProgressProvider.currentItem?.let {
                            bind(it, it.channelId, true)
                            return@launch
                        }
                    }
                    val channelId = Playlist.activeChannelId
                    // Asks Epg on the IO dispatcher for one entry from the current epoch second on
                    // the active channel.
                    withContext(Dispatchers.IO) { Epg.getFromTime(channelId, (System.currentTimeMillis() / 1000).toInt(), 1) }.let {
                        // The title is checked again because another bind may have filled the view
                        // while the query ran.
                        if (it.size == 1 && title.text.isEmpty()) {
                            bind(it[0], channelId, catchUp)
                        }
                    }
                }
            }
        } else {
            // Clearing title and description makes the next show reload an entry. currentItem is
            // kept, and its stored flags repaint the indicators.
            title.text = ""
            description.text = ""
            currentItem?.let {
                setFavorite2(it.favorite, it.progId > 0)
                setBookmark(it.bookmark)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return true
    }

    /**
     * The remaining listener callbacks need no reaction here.
     */
    override fun onItemSelected(epgItem: EpgItem?) {}

    override fun onEpgChanged() {}

    override fun onProgress(progressId: Int, progress: Float) {}

    override fun onStart() {}
}
