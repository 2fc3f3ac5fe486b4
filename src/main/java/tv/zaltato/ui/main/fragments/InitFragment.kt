/*
 * Shows the logotype once the view is created by putting a LogotypeDrawable, built from the
 * fragment's context, into the layout's image view.
 */
package tv.zaltato.ui.main.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import by.kirich1409.viewbindingdelegate.viewBinding
import drawables.LogotypeDrawable
import tv.zaltato.android.R
import tv.zaltato.ui.databinding.MainInitFragmentBinding

class InitFragment : Fragment(R.layout.main_init_fragment) {

    private val binding by viewBinding(MainInitFragmentBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.logotypeImage.setImageDrawable(LogotypeDrawable(requireContext()))
    }
}
