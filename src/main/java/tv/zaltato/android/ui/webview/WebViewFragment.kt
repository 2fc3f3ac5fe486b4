/*
 * Shows the page given in the "url" argument inside a fully expanded bottom sheet, using
 * ZaltatoWebView with this fragment as its page listener. The web view starts invisible with the
 * progress indicator shown. If the layout cannot be inflated, a toast names the URL and the dialog
 * navigates up instead.
 */
package tv.zaltato.android.ui.webview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import by.kirich1409.viewbindingdelegate.viewBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import androidx.navigation.fragment.findNavController
import tv.zaltato.android.R
import tv.zaltato.android.databinding.WebDialogBinding

class WebViewFragment : BottomSheetDialogFragment(), PageListener {

    private val binding: WebDialogBinding by viewBinding(WebDialogBinding::bind)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = runCatching {
        // runCatching turns any exception from inflation into null, so the fallback below runs.
        inflater.inflate(R.layout.web_dialog, container, false)
    }.getOrNull() ?: kotlin.run {
        Toast.makeText(inflater.context, "Can't open ${arguments?.getString("url")}", Toast.LENGTH_LONG).show()
        findNavController().navigateUp()
        null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The sheet's container is the view's parent, and forcing it to expanded opens the sheet
        // at full height.
        with(view.parent as View) {
            BottomSheetBehavior.from(this).state = BottomSheetBehavior.STATE_EXPANDED
        }

        binding.webView.alpha = 0f
        binding.progress.visibility = View.VISIBLE
        binding.webView.listener = this
        // The URL is assigned after the listener; the web view loads it at once if its setup is
        // finished, otherwise on attach.
        binding.webView.openUrl = requireArguments().getString("url")
    }

    override fun getTheme(): Int {
        return R.style.BottomSheetWhatsNew
    }
}
