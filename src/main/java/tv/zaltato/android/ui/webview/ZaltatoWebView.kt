/*
 * A WebView that holds a GET URL or a form POST until its setup on attach is finished, then loads
 * it. Setup is posted to the message queue and enables JavaScript, DOM storage and a wide
 * viewport. It also clears history and cache, installs PageWebViewClient, issues any pending
 * request and sets pageReady. From then on, the setters load new values straight away. The back
 * key walks the page history, touches keep parent views from stealing gestures, and openExternal
 * hands a URI to another app.
 */
package tv.zaltato.android.ui.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.Toast
import listener.OnEnterCodeListener
import com.google.android.material.color.MaterialColors
import tv.zaltato.android.R

class ZaltatoWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    var onResult: OnEnterCodeListener? = null

    var listener: PageListener? = null

    var openUrl: String? = null
        set(value) {
            field = value
            // Before setup, the value is only stored and is picked up in onAttachedToWindow.
            if (pageReady && value != null) {
                loadUrl(value)
            }
        }

    var pageReady = false

    private fun setOpenPostUrl(value: PostUrlCallback) {}

    /** A page opened with [data] posted to [url] (form encoded). */
    class PostRequest(val url: String, val data: String)

    /** Opened as [openUrl] is: stored until setup finishes, at once after. */
    var openPostUrl: PostRequest? = null
        set(value) {
            field = value
            // The body is sent as the string's UTF-8 bytes, Kotlin's default for toByteArray.
            if (pageReady && value != null) postUrl(value.url, value.data.toByteArray())
        }

    @Suppress("ObsoleteSdkInt")
    override fun onAttachedToWindow() {
        setBackgroundColor(MaterialColors.getColor(context, R.attr.themeBg800, 0))
        // All setup runs in a posted runnable, so it happens after the current attach pass.
        post {
            isFocusable = true

            @Suppress("LeakingThis")
            super.onAttachedToWindow()
            requestFocus()
            with(settings) {
                javaScriptEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                loadWithOverviewMode = true
                useWideViewPort = true
                domStorageEnabled = true
            }
            // History is cleared, so canGoBack stays false until the user navigates inside this
            // view.
            clearHistory()
            clearCache(true)

            @Suppress("SetJavaScriptEnabled")
            webViewClient = PageWebViewClient(this)
            openUrl?.apply {
                loadUrl(this)
            }
            openPostUrl?.apply { postUrl(url, data.toByteArray()) }
            // Set last, so requests assigned before this point are issued only by the two lines
            // above.
            pageReady = true
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is consumed on key down only when there is page history, so onKeyUp can go back;
        // otherwise the default handling, such as closing the sheet, runs.
        return if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
            true
        } else super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
            goBack()
            true
        } else super.onKeyUp(keyCode, event)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Stops parents such as the bottom sheet from intercepting the gesture, so page scrolling
        // reaches the web view.
        requestDisallowInterceptTouchEvent(true)
        return super.onTouchEvent(event)
    }

    fun openExternal(uri: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, R.string.error_open_external_app, Toast.LENGTH_LONG).show()
        }
    }
}
