/*
 * Shows the text from WhatsNewModel in a bottom sheet forced to full height, dismissed by tapping
 * the text. The binding exists only between onCreateView and onDestroyView. The collector is tied
 * to the fragment's lifecycle rather than the view's, so it updates through a null-safe binding,
 * and emissions after the view is gone do nothing.
 */
package tv.zaltato.android.ui.whats_new

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.google.android.material.bottomsheet.BottomSheetBehavior
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import tv.zaltato.android.R
import tv.zaltato.android.databinding.WhatsNewBinding

class WhatsNewDialog : BottomSheetBase() {

    private val viewModel: WhatsNewModel by viewModels()

    private var binding: WhatsNewBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val binding = WhatsNewBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        with(view.parent as View) {
            BottomSheetBehavior.from(this).state = BottomSheetBehavior.STATE_EXPANDED
        }

        binding!!.text.setOnClickListener { dismiss() }

        // textState is a StateFlow, so its current value, at first an empty string, is delivered
        // at once and later values replace it.
        viewModel.textState
            .onEach { binding?.text?.text = it }
            .launchIn(lifecycleScope)
    }

    override fun getTheme(): Int {
        return R.style.BottomSheetWhatsNew
    }
}
