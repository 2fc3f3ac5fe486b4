package tv.zaltato.android.v2.ui.common

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebViewClient of [MyWebView]. The pages opened in it finish by redirecting to an address that
 * names the result (e.g. "http://success_android_app" / "http://error_android_app"); that address is
 * not loaded, the page is blanked and the result goes to the listener.
 */
class MyWebClient(private val listener: WebResultListener?) : WebViewClient() {

    interface WebResultListener {
        fun onResultSuccess()
        fun onResultError()
        fun onResultCancel()
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return checkUrl(view, request.url.toString()) || super.shouldOverrideUrlLoading(view, request)
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return checkUrl(view, url) || super.shouldOverrideUrlLoading(view, url)
    }

    private fun checkUrl(view: WebView, url: String): Boolean {
        val host = Uri.parse(url).host.orEmpty()
        if (host.contains("error")) {
            view.loadUrl("about:blank")
            listener?.onResultError()
            return true
        }
        if (host.contains("success")) {
            view.loadUrl("about:blank")
            listener?.onResultSuccess()
            return true
        }
        return false
    }
}
