package tv.zaltato.android.ui.webview

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Told when ZaltatoWebView has shown a page. */
interface PageListener {
    fun onPageShown(url: String) {}
}

/** A URL to open with POST data. */
fun interface PostUrlCallback {
    fun onPostUrl(url: String, postData: ByteArray)
}

/**
 * Keeps web links in [webView] and hands other schemes (market:, intent:, tel: …) to an app; shows
 * the page, hidden until it is loaded, and tells the view's listener.
 */
class PageWebViewClient(private val webView: ZaltatoWebView) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        if (url.scheme == "http" || url.scheme == "https") return false
        webView.openExternal(url.toString())
        return true
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        webView.alpha = 0f
    }

    override fun onPageFinished(view: WebView, url: String) {
        webView.animate().alpha(1f)
        webView.listener?.onPageShown(url)
    }
}
