/*
 * Handles the result of the Google sign-in activity. On an OK result it reads the account's ID
 * token, signs the Google client out and sends the token to link the account. After a short pause
 * it refetches the profile and shows the linked account in the view model. Each failure shows a
 * long toast and stops. Network calls run on Dispatchers.IO, while toasts and view-model writes
 * stay on the caller's context.
 */
package tv.zaltato.android.ui.right.profile

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import com.google.android.gms.auth.api.signin.GoogleSignIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tv.zaltato.android.internal.Auth

suspend fun activityResultCoroutine(
    resultCode: Int,
    data: Intent?,
    layout: ProfileLayout
) {
    if (resultCode != Activity.RESULT_OK) {
        Toast.makeText(layout.context, "Google Error $data", Toast.LENGTH_LONG).show()
        return
    }

    try {
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        // task.result throws if the sign-in task failed or has not finished; the outer catch turns
        // that into a toast.
        val account = task.result
        if (account == null) {
            Toast.makeText(layout.context, "Error google task result is NULL $task", Toast.LENGTH_LONG).show()
            return
        }

        val idToken = account.idToken
        // Sign-out happens as soon as an account is read, before the token is checked, so it runs
        // even when the token then turns out to be null.
        layout.getGoogleSignInClient().signOut()

        if (idToken == null) {
            Toast.makeText(layout.context, "Error google token is NULL $account", Toast.LENGTH_LONG).show()
            return
        }

        val req = Auth.createRequest()
        req.call("myProfileManager", "linkGoogleAccount", idToken)
        val state = withContext(Dispatchers.IO) {
            linkGoogleAccountCoroutine(req)
        }

        // When the server reports failure, its message is shown and the profile is not refetched.
        if (!state.success) {
            Toast.makeText(layout.context, "Error link Google: ${state.message}", Toast.LENGTH_LONG).show()
            return
        }

        // Wait a moment and fetch new profile
        delay(500)
        val respose = withContext(Dispatchers.IO) {
            fetchProfileCoroutine()
        }

        if (respose != null) {
            try {
                val json = JSONObject(respose)
                // isNull is true both for a missing key and for a JSON null, and either one leads
                // to the reload toast.
                if (!(json.isNull("google_account"))) {
                    val ga = json.getJSONObject("google_account")
                    // getString throws if name, id or image_url is missing; the catch below
                    // reports that as a parse error.
                    layout.viewModel.google.value = ProfileModel.LinkAccount(
                        name = ga.getString("name"),
                        id = ga.getString("id"),
                        img = ga.getString("image_url")
                    )
                } else {
                    Toast.makeText(layout.context, "Not find in Profile. Reload Form!!!", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(layout.context, "Error Parse Profile. ${e.message}", Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(layout.context, "Error Get Profile. Reload Form!!!", Toast.LENGTH_LONG).show()
        }

    } catch (e: Exception) {
        Toast.makeText(
            layout.context,
            "Error google ${e::class.java.simpleName}: ${e.message}",
            Toast.LENGTH_LONG
        ).show()
    }
}
