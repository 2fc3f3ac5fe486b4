package mediainfo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.Serializable
import images.ImageManager
import java.security.MessageDigest
import javax.inject.Inject
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import tv.zaltato.android.R
import tv.zaltato.media_info.MediaInfoFragment

/** A media as its info screen shows it: images, texts, year, countries, genre ids, length in minutes, quality and tag ids. */
data class Media(
    val poster: String?, val cover: String?, val title: String?, val description: String, val year: Int,
    val countries: List<String>, val genres: List<Int>, val duration: Int, val quality: String?, val tags: List<Long>,
) : Serializable

/** The media info screen's model: the media of the screen's argument "media". */
@HiltViewModel
class MediaInfoViewModel @Inject constructor(handle: SavedStateHandle) : ViewModel() {
    val media: Media = requireNotNull(handle["media"])

    /** Set once the content has been shown, so a new view shows it without fading in again. */
    var contentShown = false

    // What the screen does with these, no file shows (its collectors are empty).
    val uiState = MutableStateFlow(media)
    val events = MutableSharedFlow<Any>()
    val relatedItems = MutableStateFlow(emptyList<Media>())
}

/** Completes [signal] when the image load ends, loaded or not (kind 0: the cover). */
class CoverLoadCallback(private val signal: CompletableDeferred<Unit>, private val kind: Int) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean) =
        false.also { signal.complete(Unit) }

    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean) =
        false.also { signal.complete(Unit) }
}

/** Completes [signal] when the transition ends or is cancelled. */
class TransitionAnchor(private val signal: CompletableDeferred<Unit>) : TransitionListenerAdapter() {
    override fun onTransitionEnd(transition: Transition) {
        signal.complete(Unit)
    }

    override fun onTransitionCancel(transition: Transition) {
        signal.complete(Unit)
    }
}

/** Lays [color] over the image (its alpha gives the strength). */
class TintTransformation(private val color: Int) : BitmapTransformation() {
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val result = pool.get(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888)
        Canvas(result).apply {
            drawBitmap(toTransform, 0f, 0f, null)
            drawColor(color)
        }
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) = messageDigest.update("tint$color".toByteArray())

    override fun equals(other: Any?) = other is TintTransformation && other.color == color

    override fun hashCode() = color
}

/** The info screen's buttons: kind 0 goes back, kind 1 opens the media player with the screen's arguments. */
class MediaInfoClickListener(private val fragment: MediaInfoFragment, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val navController = fragment.findNavController()
        if (kind == 0) navController.navigateUp() else navController.navigate(R.id.to_media_player, fragment.arguments)
    }
}

/** A tag of the info screen (kind 1): hands its id back to the screen before ("tag") and goes back there. */
class TagClickListener(private val fragment: Fragment, private val id: Int, private val view: View, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val navController = fragment.findNavController()
        navController.previousBackStackEntry?.savedStateHandle?.set("tag", id)
        navController.navigateUp()
    }
}

/** The info screen's row: related media, each shown by its poster. */
class TagAdapter(private val imageManager: ImageManager) : ListAdapter<Media, TagAdapter.Holder>(object : DiffUtil.ItemCallback<Media>() {
    override fun areItemsTheSame(oldItem: Media, newItem: Media) = oldItem == newItem
    override fun areContentsTheSame(oldItem: Media, newItem: Media) = oldItem == newItem
}) {
    class Holder(val image: ImageView) : RecyclerView.ViewHolder(image)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(ImageView(parent.context).apply {
        isFocusable = true
        layoutParams = RecyclerView.LayoutParams((120 * resources.displayMetrics.density).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
    })

    override fun onBindViewHolder(holder: Holder, position: Int) = imageManager.load(holder.image, getItem(position).poster, null, null)
}
