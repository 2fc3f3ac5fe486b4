package tv.zaltato.zaltato_me.ui.login

/** An account of the sign-in screen's list: its id on the device, nick, whether it is the current one, avatar URL. */
data class AccountUi(val id: String, val nick: String, val default: Boolean, val avatar: String?)
