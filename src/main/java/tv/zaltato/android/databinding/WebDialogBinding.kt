/*
 * Typed access to the web dialog layout: bind wraps an already inflated root and looks up its web
 * view and progress bar by id.
 */
package tv.zaltato.android.databinding

import android.view.View
import android.widget.ProgressBar
import androidx.viewbinding.ViewBinding
import tv.zaltato.android.R
import tv.zaltato.android.ui.webview.ZaltatoWebView

/** Binding of layout/web_dialog. */
class WebDialogBinding(private val rootView: View, @JvmField val webView: ZaltatoWebView, @JvmField val progress: ProgressBar) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        @JvmStatic
        fun bind(view: View) = WebDialogBinding(view, view.findViewById(R.id.webView), view.findViewById(R.id.progress))
    }
}
