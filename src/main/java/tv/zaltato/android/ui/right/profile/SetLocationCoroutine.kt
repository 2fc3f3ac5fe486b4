package tv.zaltato.android.ui.right.profile

import rpc.ApiRequest

/**
 * Discards the response from execute, so callers receive only Unit.
 */
suspend fun setLocationCoroutine(api: ApiRequest) {
    api.execute()
}
