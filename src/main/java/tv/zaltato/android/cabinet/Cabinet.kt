package tv.zaltato.android.cabinet

import tv.zaltato.android.data.Auth

/**
 * The TV cabinet of the signed-in account. The SDK keeps the cabinet-TV token under the account's
 * login, which is what its cabinetTvMethods take.
 */
object Cabinet {
    fun token(): String? = Auth.getAccountName()
}
