/*
 * Shows a settings model as a list of rows and reports taps on them. getData turns each model
 * entry into a SettingsItem, whose entry type picks the view holder. The holders show the title,
 * the description and the checked state, and a tap sends the row's SettingsEvent to clickListener.
 * Diffing compares only the checked flag, and changes arrive as an ITEM_STATE payload that the
 * radio and switch holders apply in partialBind. items must be set before getData runs; only the
 * Activity constructor sets it.
 */
package tv.zaltato.android.ui.settings

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.radiobutton.MaterialRadioButton
import com.google.android.material.switchmaterial.SwitchMaterial
import android.app.Activity
import androidx.lifecycle.LiveData
import tv.zaltato.android.R
import settings.SettingsModel
import settings.SettingsModel.SettingsEntry
import settings.SettingsModel.SettingsEvent
import adapter.ItemAdapterBase
import adapter.ItemViewHolder
import adapter.ListItem

class SettingsView(context: Context, attrs: AttributeSet?) :
        ItemAdapterBase(context, attrs) {
    /** The older Java generation's MainActivity opens the settings screen this way. */
    constructor(activity: Activity) : this(activity, null) {
        // This runs after the primary constructor and the init block, so the padding is already
        // set when items is assigned.
        items = SettingsModel().root
    }

    companion object {
        const val TYPE_BASE = 0
    }

    init {
        // Converts 24 dp to pixels; with a density of 2.0 this gives 48 px.
        recyclerPaddingBottom = (24 * resources.displayMetrics.density).toInt()
    }

    /**
     * lateinit, so reading it before assignment throws; the context-and-attrs constructor never
     * assigns it.
     */
    lateinit var items: SettingsEntry
    var clickListener: ((SettingsEvent) -> Unit)? = null
    /**
     * The default of -1 matches no entry unless one has id -1.
     */
    var selectedIndex: Long = -1

    override fun getItemViewType(position: Int): Int {
        // Relies on getData having filled the adapter with SettingsItem values, indexed by adapter
        // position.
        val data = dataAdapter.data as Array<SettingsItem>
        return data[position].item.type
    }

    // The view type is the settings entry's type; unknown types are shown as titles.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<out ListItem> {
        // Types 2 and 3 inflate the same parent layout and differ only in holder class.
        return when (viewType) {
            2 -> InfoParentViewHolder(
                LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.settings_item_parent, parent, false)
            )
            3 -> ParentViewHolder(
                LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.settings_item_parent, parent, false)
            )
            4 -> RadioViewHolder(
                LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.settings_item_radio, parent, false)
            )
            5 -> SwitchViewHolder(
                LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.settings_item_switch, parent, false)
            )
            else -> TitleViewHolder(
                LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.settings_item_title, parent, false)
            )
        }
    }

    inner class InfoParentViewHolder(view: View) :
            BaseViewHolder(view) {
        private val infoView: ImageView = view.findViewById(R.id.info)

        override fun bind(item: SettingsItem) {
            super.bind(item)
            // The info icon shows only while the entry is checked.
            infoView.visibility = if (item.item.checked) View.VISIBLE else View.GONE
        }
    }

    inner class ParentViewHolder(view: View) :
            BaseViewHolder(view) {
        private val infoView: ImageView = view.findViewById(R.id.info)

        override fun bind(item: SettingsItem) {
            super.bind(item)
            infoView.visibility = if (item.item.checked) View.VISIBLE else View.GONE
        }
    }

    inner class TitleViewHolder(view: View) :
            BaseViewHolder(view) {

        init {
            // Removes any background the title layout sets.
            view.background = null
        }
    }

    inner class RadioViewHolder(view: View) :
            BaseViewHolder(view) {
        /**
         * The radio takes no clicks or focus, so taps reach the row listener in BaseViewHolder,
         * and its state changes only through bind or partialBind.
         */
        private val radioButton = view.findViewById<MaterialRadioButton>(R.id.radio).apply {
            isClickable = false
            isFocusable = false
            background = null
        }

        /**
         * Updates only the checked state when the diff payload carries ITEM_STATE; a payload
         * without that key leaves the view as it is.
         */
        override fun partialBind(data: Bundle) {
            if (data.containsKey("ITEM_STATE")) {
                radioButton.isChecked = data.getBoolean("ITEM_STATE")
            }
        }

        override fun bind(item: SettingsItem) {
            super.bind(item)
            radioButton.isChecked = item.item.checked
        }
    }

    inner class SwitchViewHolder(view: View) :
            BaseViewHolder(view) {
        private val switchView = view.findViewById<SwitchMaterial>(R.id.switchView).apply {
            isClickable = false
            isFocusable = false
            background = null
        }

        override fun partialBind(data: Bundle) {
            if (data.containsKey("ITEM_STATE")) {
                switchView.isChecked = data.getBoolean("ITEM_STATE")
            }
        }

        override fun bind(item: SettingsItem) {
            super.bind(item)
            switchView.isChecked = item.item.checked
            // The switch shows the title as its own text as well as in the title view.
            switchView.text = item.item.title
        }

        /**
         * Reads the checked state from the adapter's current data at this holder's position
         * instead of from the last bound item.
         */
        override fun refresh() {
            val data = dataAdapter.data as Array<SettingsItem>
            switchView.isChecked = data[absoluteAdapterPosition].item.checked
        }
    }

    open inner class BaseViewHolder(view: View) : ItemViewHolder<SettingsItem>(view) {
        private val titleView: TextView? = view.findViewById(R.id.title)
        private val descriptionView: TextView? = view.findViewById(R.id.description)

        init {
            // Looks up the item when the click happens, so the event matches the row's current
            // position after the list changes.
            view.setOnClickListener {
                val data = dataAdapter.data as Array<SettingsItem>
                clickListener?.invoke(data[absoluteAdapterPosition].item)
            }
        }

        override fun bind(item: SettingsItem) {
            titleView?.text = item.item.title
            // An empty description hides its view, so the row does not keep blank space.
            descriptionView?.let {
                if (item.item.description.isNotEmpty()) {
                    descriptionView.text = item.item.description
                    it.visibility = View.VISIBLE
                } else {
                    it.visibility = View.GONE
                }
            }
        }

        open fun refresh()  {

        }
    }

    /**
     * Pairs the ListItem flags with the built SettingsEvent; the holders read their display state
     * from item.
     */
    class SettingsItem(
            id: Long,
            selected: Boolean,
            enabled: Boolean,
            val item: SettingsEvent
    ) : ListItem(id, selected, enabled)

    override fun getData(): Array<SettingsItem> {
        val data = ArrayList<SettingsItem>()

        val model = items.model
        /**
         * The entries come from the root of items.model.
         */
        val entries = model.getEntries(model.root)

        val entryList = Array(entries.size) {
            val entry = entries[it]
            // Titles with a titleArg are formatted, so a "%d items" title with argument 5 gives "5
            // items". A String description is used as is, an Int above 0 is read as a string
            // resource, a LiveData gives its value, and anything else is blank. Type-1 entries are
            // built disabled.
            SettingsEvent(
                    entry.id,
                    entry.type,
                    if (entry.titleArg == null) context.getString(entry.titleRes) else context.getString(entry.titleRes).format(
                            entry.titleArg
                    ),
                    when (val description = entry.description) {
                        is String -> description
                        is Int -> if (description > 0) context.getString(description) else ""
                        is LiveData<*> -> description.value?.toString() ?: ""
                        else -> ""
                    },
                    entry.type != 1,
                    entry.checked
            )
        }

        for (item in entryList) {
            val id = item.id
            // A row is selected if it is a type-4 entry with checked set, or if its id equals
            // selectedIndex. For example, with selectedIndex 7, an unchecked type-5 entry with id
            // 7 is still selected.
            val checked = (item.type == 4 && item.checked) ||
                    selectedIndex == id
            val enabled = item.enabled
            data.add(SettingsItem(
                    id,
                    checked,
                    enabled,
                    item
            ))
        }

        return data.toTypedArray()
    }

    /**
     * Adds to the payload only when checked changed. For example, a change from false to true puts
     * ITEM_STATE = true, which partialBind then applies.
     */
    override fun getChangePayload(oldItem: ListItem, newItem: ListItem, payload: Bundle) {
        val oldCast = oldItem as SettingsItem
        val newCast = newItem as SettingsItem
        if (oldCast.item.checked != newCast.item.checked) {
            payload.putBoolean("ITEM_STATE", newCast.item.checked)
        }

    }

    /**
     * Rows count as the same whenever checked matches, so a change to the title or description
     * alone does not rebind the row.
     */
    override fun areContentsTheSame(oldItem: ListItem, newItem: ListItem): Boolean {
        val oldCast = oldItem as SettingsItem
        val newCast = newItem as SettingsItem
        return oldCast.item.checked == newCast.item.checked
    }
}
