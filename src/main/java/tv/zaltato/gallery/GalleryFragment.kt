/*
 * Shows gallery items full screen on black in a pager driven by the remote. onCreate builds the
 * item list and start index either from a string array of paths or from a parcelled GalleryData
 * carrying entries, a source and a start position. onCreateView turns left and right key presses
 * into page steps, and onViewCreated attaches the adapter and jumps once to the start index
 * without animation.
 */
package tv.zaltato.gallery

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.snackbar.Snackbar
import gallerydata.GalleryData
import gallerypager.GalleryAdapter
import gallerypager.PathItem
import gallerypager.SourceItem

class GalleryFragment : Fragment() {

    /**
     * Start index taken from the arguments; -1 means no jump is pending.
     */
    private var position = -1
    private lateinit var adapter: GalleryAdapter
    private val errorMessage = ""
    private var sourceInfo: String? = null
    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // gallery_list wins when both keys are present; its missing position stays -1, so the
        // pager opens on the first page.
        val items = if (requireArguments().containsKey("gallery_list")) {
            position = requireArguments().getInt("gallery_position", -1)
            val sources = requireArguments().getStringArray("gallery_list")
            sources?.map { PathItem(it) } ?: emptyList()
        } else if (requireArguments().containsKey("gallery_data")) {
            // The class-typed getParcelable exists from API 33; older releases use the untyped
            // call.
            val data: GalleryData? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    requireArguments().getParcelable("gallery_data", GalleryData::class.java)
                } else {
                    requireArguments().getParcelable("gallery_data")
                }

            data?.run {
                sourceInfo = source
                position = startPosition
                entries.map {
                    SourceItem(it.content)
                }
            } ?: emptyList()
        } else {
            // error throws IllegalStateException, so arguments with neither key fail fragment
            // creation.
            error("Not found input data")
        }
        adapter = GalleryAdapter(
            this,
            items
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ViewPager2(inflater.context).apply {
            setBackgroundColor(Color.BLACK)
            isFocusable = true
            // Children never take focus, so paging by the remote is handled here
            setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) {
                    false
                } else when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // ViewPager2 keeps currentItem within the adapter's range, so left on the
                        // first page stays at zero.
                        currentItem -= 1
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        currentItem += 1
                        true
                    }
                    else -> false
                }
            }
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
    }

    override fun onDestroyView() {
        (view as ViewPager2).run {
            unregisterOnPageChangeCallback(pageChangeCallback)
        }
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (errorMessage.isNotEmpty()) {
            Snackbar.make(view, errorMessage, Snackbar.LENGTH_LONG).show()
        }
        (view as ViewPager2).run {
            registerOnPageChangeCallback(pageChangeCallback)
            adapter = this@GalleryFragment.adapter

            // Clearing position makes the jump happen once, so a view recreated later is not sent
            // back to the start index.
            if (position >= 0) {
                setCurrentItem(position, false)
                position = -1
            }
        }

        // The pager must hold focus for its key listener to receive D-pad presses.
        view.requestFocus()
    }

    companion object {
        const val START_INDEX = 0
    }
}
