/*
 * Starts automatic payments. Outside test mode it calls the server and refreshes the status on
 * success. In test mode it takes the verification form from preferences or the server, reads url,
 * data and signature from it, and passes them to initP24Auto. Every exit turns autoPay back on.
 */
package tv.zaltato.android.ui.right.bill

import android.util.Log
import android.widget.Toast
import org.json.JSONObject
import appcore.AppConfig

internal suspend fun BillLayout.enableP24AutoTask(test: Boolean) {
    try {
        if (!test) {
            val res = enableAutoPaymentsCall()
            if (res.success) {
                viewModel.updateP24AutoStatus()
            }

            // This runs whether or not the call succeeded. A failed call only skips the status
            // refresh.
            autoPay.isEnabled = true
            return
        }

        // The card verification form is requested once and then kept in preferences
        val ret = AppConfig.preferences
        var jsonData = ret.getString("TESTP24", "")
        if (jsonData.isNullOrEmpty()) {
            val res = initCardVerificationCall()
            if (res.success) {
                jsonData = res.items[0].value
                if (jsonData.isNotEmpty()) {
                    // An empty form is not saved, so the next test run asks the server again.
                    ret.edit().putString("TESTP24", jsonData).apply()
                }
            }
        }
        var url: String? = null
        var data: String? = null
        var signature: String? = null
        if (!jsonData.isNullOrEmpty()) {
            // A missing "form", "params", "url", "data" or "signature" key throws here, and the
            // catch only logs it.
            val jsonObject = JSONObject(jsonData)
            val jsonForm = jsonObject.getJSONObject("form")
            val jsonFormParams = jsonForm.getJSONObject("params")
            url = jsonForm.getString("url")
            data = jsonFormParams.getString("data")
            signature = jsonFormParams.getString("signature")
        } else {
            Toast.makeText(context, "Error get formData", Toast.LENGTH_LONG).show()
            autoPay.isEnabled = true
            return
        }

        initP24Auto(url, data, signature)
        autoPay.isEnabled = true
    } catch(e: Exception) {
        autoPay.isEnabled = true
        Log.e("T", "Exception ${e.javaClass.simpleName}: ${e.message}")
    }
}
