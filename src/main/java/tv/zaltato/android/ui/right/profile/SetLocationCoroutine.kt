/*
 * Sends the user's coordinates to the server. setLocation puts a Location's latitude and longitude
 * into a JSON object for myProfileManager.setMyCoordinates. It then executes the request on
 * Dispatchers.IO and discards the response. setLocationCoroutine only executes a request it is
 * given.
 */
package tv.zaltato.android.ui.right.profile

import android.location.Location
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import rpc.ApiRequest
import tv.zaltato.android.internal.Auth

suspend fun setLocationCoroutine(api: ApiRequest) {
    api.execute()
}

suspend fun ProfileLayout.setLocation(location: Location) {
    val request = Auth.createRequest()
    request.call(
        "myProfileManager",
        "setMyCoordinates",
        JSONObject().apply {
            put("latitude", location.latitude)
            put("longitude", location.longitude)
        })

    withContext(Dispatchers.IO) {
        request.execute()
    }
}
