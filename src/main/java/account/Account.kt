package account

/** The Hilt generation's account: the main version's ZaltatoMe account. */
typealias Account = me.zaltato.android.account.ZaltatoMeAccount
