package profileform

/** A value as the server last accepted it ([first]) and as edited ([second]). */
data class ValuePair<A, B>(val first: A, val second: B)

/** The change-profile button: its text and icon. */
class ChangeButton(val text: Int, val iconRes: Int)

/** The user's place: its name and, when known, its coordinates. */
class Location(val name: String, val lat: Double?, val lng: Double?)

/** A phone number, and whether a confirmation code was requested for it. */
class SavedPhone(val phone: String, val codeRequested: Boolean)
