/*
 * Sends the password typed on the password tab to the account's password-change call, then reads
 * the answer on the IO dispatcher. On success the model's password flag is set; on failure the
 * error shows in a toast.
 */
package tv.zaltato.android.ui.right.profile

import android.widget.EditText
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rpc.ApiRequest
import tv.zaltato.android.R

/** The password tab's confirmed save: the typed password becomes the account's. */
suspend fun onButtonClickCoroutine(layout: ProfileLayout, api: ApiRequest) {
    val password = layout.viewPager.findViewById<EditText>(R.id.password).text.toString()
    api.call("myProfileManager", "changeMyPassword", password)
    val response = withContext(Dispatchers.IO) { buttonClickResponse1(api) }
    if (response.success) layout.viewModel.password.value = true
    else Toast.makeText(layout.context, "Error save Password: " + response.error, Toast.LENGTH_LONG).show()
}
