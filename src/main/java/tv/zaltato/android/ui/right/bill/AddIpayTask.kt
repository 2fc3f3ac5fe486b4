package tv.zaltato.android.ui.right.bill

import billing.WebDialog
import java.util.Locale
import appcore.AppConfig

internal suspend fun WebDialog.addIpayTask(layout: BillLayout) {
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
    // A successful result loads the returned address into the web view; otherwise the dialog
    // closes.
    val res = layout.fetchAddIpayUrlCall(url)
    if (res.success) {
        wv.openUrl = res.items[0].value
    } else {
        layout.viewModel.error.value = "Error get URL: ${res.error}"
        dismiss()
    }
}

/**
 * The add-card page has succeeded: the form's data is read again, the card that was not there
 * before goes to [callback] (the row shows it) and the page closes.
 */
internal suspend fun BillLayout.addIpayFinish(callback: (BillModel.IPayCard) -> Unit, close: () -> Unit) {
    val before = viewModel.iPayCards.value.orEmpty().map { it.alias }
    if (viewModel.getData()) viewModel.iPayCards.value?.firstOrNull { it.alias !in before }?.let(callback)
    close()
}
