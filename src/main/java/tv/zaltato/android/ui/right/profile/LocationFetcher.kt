package tv.zaltato.android.ui.right.profile

import LocationHelper
import android.content.Context
import android.location.Location

/** The device's newest known location, or null. */
object LocationFetcher {
    fun fetch(context: Context, callback: (Location?) -> Unit) =
        LocationHelper.fetchLocations(context) { list -> callback(list.maxByOrNull { it.time }) }
}
