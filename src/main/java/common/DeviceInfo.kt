package common

import javax.inject.Inject

/** What the app knows of its device: [scheme] is the URL scheme of the links that open the app (the manifest's VIEW filter). */
class DeviceInfo @Inject constructor() {
    val scheme = "https"
}
