package cabinetapi

/** The account's link to a paired device. */
sealed class LinkState

/** Linked, with the [link] that opens it. */
class Linked(val link: String) : LinkState()

/** The state could not be read. */
class LinkFailed(val message: String) : LinkState()
