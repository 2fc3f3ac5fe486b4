/*
 * Asks the subscription wizard service which startup step applies to the account's current profile
 * and returns its id. It returns -1 on failure, an empty answer or any exception. For step 6 the
 * "data" object is handed back through ref, the kind of ref that WizardStepCoroutine reads for
 * active_request.
 */
package tv.zaltato.android.internal

import kotlin.jvm.internal.Ref
import org.json.JSONObject
import rpc.ApiRequest
import account.ZaltatoAccount as Account

internal class WizardIdCoroutine constructor(private val account: Account, private val ref: Ref.ObjectRef<JSONObject?>) {

    suspend fun run(): Int {
        return try {
            ApiRequest(3, account).call("Account/SubscriptionWizard", "getStartupWizardChoice", arrayOf(account.profileId)).execute().run {
                var res = -1
                if (success) {
                    if (items[0].value.isNotEmpty()) {
                        JSONObject(items[0].value).let {
                            // A missing or non-integer "id" throws and ends in -1.
                            res = it.getInt("id")
                            // the promo step keeps its data for building the cards
                            if (res == 6) {
                                ref.element = it.getJSONObject("data")
                            }
                        }
                    }
                }
                res
            } ?: -1
        } catch (e: Exception) {
            -1
        }
    }
}
