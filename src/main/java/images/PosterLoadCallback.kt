package images

import android.graphics.drawable.Drawable
import androidx.fragment.app.Fragment
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/** When the poster's load ends, loaded or not, starts [fragment]'s postponed enter transition (kind 2: a shared poster). */
class PosterLoadCallback(private val kind: Int, private val fragment: Fragment) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean) =
        false.also { fragment.startPostponedEnterTransition() }

    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean) =
        false.also { fragment.startPostponedEnterTransition() }
}
