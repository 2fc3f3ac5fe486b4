package tv.zaltato.cabinet.profile.fragments

/** The two-factor sign-in: the phone its codes go to, or null when it is off. */
class State(val phone: String?) {
    val enabled get() = phone != null
}
