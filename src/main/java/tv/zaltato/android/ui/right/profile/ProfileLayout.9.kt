package tv.zaltato.android.ui.right.profile

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import form.BaseFormLayout
import form.Poster
import button.ProfileFab
import statistics.StatTracker
import tv.zaltato.android.R
import java.lang.ref.WeakReference

@Keep
class ProfileLayout(context: Context, attrs: AttributeSet?) : BaseFormLayout<ProfileModel>(context, attrs) {

    data class TabItem(@DrawableRes val icon: Int, @LayoutRes val layout: Int, @StringRes val text: Int = -1)

    private var dialog: AlertDialog? = null
    private var stat: StatTracker? = null

    lateinit var viewPager : ViewPager
    private var tabItems: Array<TabItem>
    private lateinit var tabs: TabLayout
    private val fab: ProfileFab
    private val fabAccountProfile: FloatingActionButton?

    override lateinit var poster: Poster

    override fun onDetachedFromWindow() {
        dialog?.dismiss()
        // tabs is lateinit. Reading it before assignment throws, so it is checked first.
        if (::tabs.isInitialized) {
            tabs.clearOnTabSelectedListeners()
        }

        super.onDetachedFromWindow()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
    }

    override fun showStat() {
        stat?.adapter?.let {adapter ->
            if (!adapter.shown) {
                adapter.shown = true

                if (adapter.items.isNotEmpty()) {
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun removeStat() {
        stat = null
    }

    override fun setDescription() {
        formView.findViewById<TextView>(R.id.formDescriptionTitle).setText(R.string.profile_description_title)
        formView.findViewById<TextView>(R.id.formDescriptionText).setText(R.string.profile_description_text)
    }

    override fun onPosterClick() {
        val tabCount = tabItems.size
        val currentItem = viewPager.currentItem

        // Guards the tabItems index below against a page outside the tab list.
        if (currentItem < 0 || currentItem >= tabCount) {
            return
        }

        val layout = tabItems[viewPager.currentItem].layout

        if (layout == R.layout.ui_right_profile_name) {
            // On the name tab, focus goes to the pager after 150 ms instead of the default poster
            // handling.
            postDelayed({ viewPager.requestFocus() }, 150)
        } else {
            super.onPosterClick()
        }
    }

    override fun onChangeSelectedData(data: Any, selected: Boolean) {
    }

    override fun updateTranslations() {
        super.updateTranslations()

        val density = resources.displayMetrics.density
        val px16 = 16 * density

        fab.alpha = openFraction
        // The fab sits 16dp left of the form's visible left edge and 16dp below its top. With
        // density 2, px16 is 32 px.
        fab.x = formView.translationX + formView.left - fab.measuredWidth - px16
        fab.y = formView.y + px16

        fabAccountProfile?.let {
            it.alpha = fab.alpha
            it.x = fab.x
            // Stacked under the main fab, one own height plus 16dp lower, and fading with it.
            it.y = fab.y + it.measuredHeight + px16
        }
    }

    /**
     * Keeps only digits in the field and formats them as "+38 (xxx) xxx-xx-xx",
     * restoring the cursor position after each edit.
     */
    inner class PhoneTextWatcher(
        val editTextRef: WeakReference<EditText>
    ) : TextWatcher {
        /**
         * Set while this watcher rewrites the Editable. Each delete/append re-enters
         * afterTextChanged, and the flag makes those nested calls return at once.
         */
        var formatting: Boolean = false
        var skipNextReset: Boolean = false
        var previousSelection: Int = 0
        var previousText: String = ""

        override fun afterTextChanged(str: Editable) {
            if (formatting) {
                return
            }

            formatting = true
            val oldSelection = previousSelection
            val oldText = previousText
            val newText = str.toString()
            val sb = StringBuilder()
            var i = 0
            var i2 = 0
            var i3 = 0

            while (i < str.length) {
                if (!Character.isDigit(str[i])) {
                    str.delete(i, i + 1)
                } else {
                    i++
                }
            }

            val tempText = str.toString()
            val tempLength = tempText.length

            // Fewer than 3 digits resets the field to the bare "+38" prefix.
            if (tempLength < 3) {
                str.clear()
                str.append("+38")
            } else if (tempLength == 0 || tempLength > 10 && !tempText.startsWith("38") || tempLength > 12) {
                str.clear()
                str.append(tempText)
            } else if (tempText == "1" && skipNextReset) {
                str.clear()
                skipNextReset = false
            } else {
                // Worked example: digits "380501234567" build "+38 (050) 123-45-67". Digits
                // without a leading "38" get no prefix.
                if (tempText.startsWith("38")) {
                    i = 2
                    sb.append("+38 ")
                } else {
                    i = 0
                }

                if (tempLength - i > 0) {
                    i3 = i + 1
                    sb.append(StringBuilder().append('(').append(tempText.substring(i, i3)).toString())
                } else {
                    i3 = i
                }

                if (tempLength - i3 > 0) {
                    i2 = i3 + 1
                    sb.append(tempText.substring(i3, i2))
                } else {
                    i2 = i3
                }

                if (tempLength - i2 > 0) {
                    i3 = i2 + 1
                    sb.append(StringBuilder().append(tempText.substring(i2, i3)).append(if (tempLength - i2 > 1) ") " else "").toString())
                    i2 = i3
                }

                if (tempLength - i2 > 3) {
                    i3 = i2 + 3
                    sb.append(StringBuilder().append(tempText.substring(i2, i3)).append('-').toString())
                    i2 = i3

                    if (tempLength - i2 > 2) {
                        i3 = i2 + 2
                        sb.append(StringBuilder().append(tempText.substring(i2, i3)).append('-').toString())
                        i2 = i3
                    }
                }

                if (tempLength > i2) {
                    sb.append(tempText.substring(i2))
                }

                str.clear()
                str.append(sb.toString())
            }

            val newText2 = str.toString()
            val cursor: Int

            // Characters added: keep the same count of characters after the cursor as before the
            // edit, clamped to 0.
            if (newText.length > oldText.length) {
                val abs = newText2.length - (oldText.length - oldSelection)
                // Held weakly. If the EditText is gone, the text is still formatted but the cursor
                // is not moved.
                val textView = editTextRef.get()

                if (textView != null) {
                    textView.setSelection( if (abs < 0) 0 else abs)
                }
            } else {
                // Characters removed: the offset is measured from the raw edited text. If the
                // cursor would land just after a separator, it steps back one so it sits after a
                // digit.
                cursor = newText2.length - (newText.length - oldSelection)
                val cursor2 = if (cursor <= 0 || Character.isDigit(newText2.toCharArray()[cursor - 1])) {
                    cursor
                } else {
                    cursor - 1
                }

                val textView = editTextRef.get()

                if (textView != null) {
                    textView.setSelection(if (cursor2 < 0) 0 else cursor2)
                }
            }

            formatting = false
        }

        override fun beforeTextChanged(str: CharSequence?, start: Int, count: Int, after: Int) {
            // after == 0 means a deletion. The edit start and the old text are saved for the
            // cursor maths in afterTextChanged.
            if (after == 0 && str.toString() == "+ ") {
                skipNextReset = true
            }

            previousSelection = start
            previousText = str.toString()
        }

        override fun onTextChanged(str: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    companion object {
    }
}
