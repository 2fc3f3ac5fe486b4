package tv.zaltato.android.ui.right.bill

import billing.WebDialog
import java.util.Locale
import appcore.AppConfig

internal suspend fun WebDialog.inviteIpayTask(layout: BillLayout) {
    val l = AppConfig.language ?: Locale.getDefault().language

    // For example, "en" and "de" both end up sent as "ua".
    var url = when (l) {
        "uk" -> "uk"
        "en" -> "en"
        "ru" -> "ru"
        else -> "uk"
    }
    // Any language other than Russian is sent as Ukrainian
    if (url != "ru") {
        url = "ua"
    }
    // On failure the error goes to the view model and the dialog closes.
    val res = layout.fetchIpayUrlCall(url)
    if (res.success) {
        wv.openUrl = res.items[0].value
    } else {
        layout.viewModel.error.value = "Error get URL: ${res.error}"
        dismiss()
    }
}

/** The invitation page has succeeded: the form reads its data again (the iPay status has changed) and the page closes. */
internal fun BillLayout.inviteIpayFinish(close: () -> Unit) {
    load()
    close()
}
