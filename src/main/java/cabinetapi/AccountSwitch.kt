package cabinetapi

/** The result of switching to an account. */
sealed class AccountSwitch

/** Switched to [id]; its player opens at [playerLink]. */
class Updated(val id: String, val playerLink: String) : AccountSwitch()

/** Already on that account. */
class Unchanged(val playerLink: String) : AccountSwitch()
