package tv.zaltato.android.ui.dashboard.catalogs

import android.graphics.Bitmap
import androidx.core.graphics.scale
import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data
import java.util.concurrent.ConcurrentHashMap

/**
 * A channel's logo for the dashboard, from the main version's channel data (whose LogoLoader
 * fills Channel.logo), fitted into width × height. While the logo is not there yet, null is
 * returned and [onUpdate] gets it once the loader sets it.
 */
object ChannelLogoLoader {

    private val pending = ConcurrentHashMap<Pair<Int, Class<*>>, Channel.Observer>()

    fun load(id: Int, url: String, width: Int, height: Int, onUpdate: (Int, Bitmap) -> Unit): Bitmap? {
        val channel = Data.getInstance().getChannelById(id) ?: return null
        channel.logo?.let { return fit(it, width, height) }
        val key = id to onUpdate.javaClass
        val observer = object : Channel.Observer {
            override fun onChangeLogo() {
                channel.unregisterObserver(this)
                pending.remove(key, this)
                channel.logo?.let { onUpdate(id, fit(it, width, height)) }
            }

            override fun onEpgChange() {}
        }
        pending.put(key, observer)?.let { channel.unregisterObserver(it) }
        channel.registerObserver(observer)
        return null
    }

    private fun fit(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        if (width <= 0 || height <= 0 || bitmap.width <= 0 || bitmap.height <= 0) return bitmap
        val ratio = minOf(width / bitmap.width.toFloat(), height / bitmap.height.toFloat())
        return bitmap.scale((bitmap.width * ratio).toInt().coerceAtLeast(1), (bitmap.height * ratio).toInt().coerceAtLeast(1))
    }
}
