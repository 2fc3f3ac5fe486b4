import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager

/** The device's last known locations, one a provider that has one. */
object LocationHelper {
    @SuppressLint("MissingPermission")
    fun fetchLocations(context: Context, callback: (List<Location>) -> Unit) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        callback(manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) })
    }
}
