package billing

import android.content.Context
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import tv.zaltato.android.ui.webview.PageListener
import tv.zaltato.android.ui.webview.ZaltatoWebView as FormWebView

/**
 * A payment page over a right-panel form: the page in [wv] ends by going to
 * "http://success_android_app" (result true) or "http://error_android_app" (false), the addresses the
 * bill calls hand the server. The result's listener gets a function that closes the page; Back,
 * once the page has no history, is the result false.
 */
class WebDialog(context: Context) : FrameLayout(context), PageListener {
    val wv = FormWebView(context, null)

    private var onResult: ((Boolean, () -> Unit) -> Unit)? = null

    init {
        isClickable = true
        wv.listener = this
        addView(wv, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setOnResult(listener: (Boolean, () -> Unit) -> Unit) {
        onResult = listener
    }

    override fun onPageShown(url: String) {
        when {
            url.startsWith("http://success_android_app") -> result(true)
            url.startsWith("http://error_android_app") -> result(false)
        }
    }

    private fun result(value: Boolean) {
        onResult?.invoke(value, ::dismiss) ?: dismiss()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val handled = super.dispatchKeyEvent(event)
        if (handled || event.keyCode != KeyEvent.KEYCODE_BACK) return handled
        if (event.action == KeyEvent.ACTION_UP) result(false)
        return true
    }

    fun dismiss() {
        (parent as? ViewGroup)?.removeView(this)
    }
}
