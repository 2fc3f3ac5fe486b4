/*
 * Wraps a profile button action as a no-argument function that launches onButtonClickCoroutine
 * with the given request in the layout's scope.
 */
package tv.zaltato.android.ui.right.profile

import kotlinx.coroutines.launch
import rpc.ApiRequest

internal class ButtonClickLauncher(
    private val layout: ProfileLayout,
    private val api: ApiRequest
) : () -> Unit {

    override fun invoke() {
        layout.scope.launch {
            onButtonClickCoroutine(layout, api)
        }
    }
}
