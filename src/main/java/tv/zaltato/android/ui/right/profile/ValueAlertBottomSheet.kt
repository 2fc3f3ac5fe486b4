/*
 * Shows a bottom sheet with one radio button for each choice label, under an optional title.
 * Tapping a choice writes its label into the field passed to create and closes the sheet. Callers
 * build the sheet with create, then set the choices and the title through the chainable setters
 * before the view is built.
 */
package tv.zaltato.android.ui.right.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.EditText
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** A sheet to choose one value for a field: the choice's label goes into the field. */
class ValueAlertBottomSheet : BottomSheetDialogFragment() {
    companion object {
        /**
         * The field is held as a plain View, and only an EditText receives the label; any other
         * view is left unchanged.
         */
        fun create(key: String, view: View) = ValueAlertBottomSheet().also {
            it.key = key
            it.field = view
        }
    }

    var key = ""
    private var field: View? = null
    private var items: Array<Pair<String, Int>> = emptyArray()
    private var selected: Int? = null
    private var title = 0

    /** The choices (a value and its label); [selected] is the index chosen. */
    fun selectItem(items: Array<Pair<String, Int>>, selected: Int?) = apply {
        this.items = items
        this.selected = selected
    }

    fun setTitle(title: Int) = apply { this.title = title }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            // A title of 0 means none was set, so no title row is added.
            if (title != 0) addView(TextView(context).apply { setText(title) })
            items.forEachIndexed { index, (_, label) ->
                addView(RadioButton(context).apply {
                    setText(label)
                    // When selected is null, no button starts checked.
                    isChecked = index == selected
                    setOnClickListener {
                        (field as? EditText)?.setText(label)
                        dismiss()
                    }
                })
            }
        }
}
