/*
 * Builds a tree of SettingsItem nodes from the settings XML resource. Each node's value comes from
 * shared preferences, and later changes are written back through the value setter. parseXml walks
 * the pull parser, descending on each start tag and climbing on end tags, so the root is what
 * remains in item at the end. An item can be enabled by a sibling's value through observers
 * registered during parsing. Debug mode and D-pad reversal are global flags backed by preferences.
 */
package tv.zaltato.android.v2.data

import android.content.res.Resources
import android.util.Log
import java.text.SimpleDateFormat
import org.xmlpull.v1.XmlPullParser
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.v2.utils.MyObservable
import tv.zaltato.android.v2.utils.V2Helper

object Settings {

    const val TAG = "Settings"

    var isDebug = false
    private var mItem: SettingsItem? = null
    /**
     * Read once when the object is first used; a missing preference counts as "true".
     */
    var isReverseDpad = AppSingleton.getPreference().getString("setting.system.dpad", "true") == "true"

    fun parseXml(): SettingsItem {
        val resources: Resources = AppSingleton.getAppContext().resources
        val xml = resources.getXml(R.xml.settings)
        var item: SettingsItem? = null
        val preference = AppSingleton.getPreference()
        // Refreshed from preferences on every parse, so it stays in step with toggleDevel.
        isDebug = preference.getBoolean("settings.developer", false)

        try {
            while (xml.eventType != XmlPullParser.END_DOCUMENT) {
                when (xml.eventType) {
                    XmlPullParser.START_TAG -> {
                        val type = xml.name
                        val title = getResourceId(xml.getAttributeValue(null, "title"), R.string::class.java)
                        // Each start tag creates a child of the current item and makes it current;
                        // the tag name becomes its type.
                        item = SettingsItem(type, title, item)
                        item.parent?.childrenItems?.add(item)
                        item.isHeader = xml.name == "SettingsHeader"

                        // A missing attribute yields null here, which leaves debug false.
                        val debug = try { xml.getAttributeValue(null, "debug") } catch (e: Exception) { null }
                        item.debug = debug == "true"

                        // The item is enabled only while the sibling named by "enable" holds "enable_value"
                        val checkEnabled = run {
                            try {
                                // If either attribute is absent, the item is always enabled.
                                val enable = xml.getAttributeValue(null, "enable") ?: return@run true
                                val enableValue = xml.getAttributeValue(null, "enable_value") ?: return@run true
                                item.enabledValue = enableValue
                                var result = false
                                item.parent?.let {
                                    // Only siblings parsed earlier are in childrenItems, so the
                                    // referenced sibling must come before this tag in the XML.
                                    it.childrenItems.forEach { i ->
                                        if (i.name == enable) {
                                            if (i.value == enableValue)
                                                result = true
                                            // Registering here lets later value changes of that
                                            // sibling flip enabled through enableListener; for
                                            // example, a sibling value "1" with enable_value "1"
                                            // enables the item.
                                            i.registerObserver(item.enableListener)
                                        }
                                    }
                                }
                                result
                            } catch (e: Exception) {
                                true
                            }
                        }
                        item.enabled = checkEnabled

                        // Headers skip the value, description and version handling.
                        if (!item.isHeader) {
                            val method = try { xml.getAttributeValue(null, "method") } catch (e: Exception) { null }
                            item.method = method

                            try {
                                item.name = xml.getAttributeValue(null, "name")
                                val defValue = try { xml.getAttributeValue(null, "value")  } catch (e: Exception) { null }
                                // Named items load the stored preference, with the XML value as
                                // the default. Unnamed items act as options of their parent and
                                // are checked when their value equals the parent's already loaded
                                // value.
                                if (item.name != null)
                                    // On the first assignment the field is null, so the setter
                                    // notifies observers but writes nothing back to preferences.
                                    item.value = preference.getString(item.name, defValue)
                                else {
                                    item.value = defValue
                                    if (item.parent?.value == item.value)
                                        item.checked = true
                                }
                            } catch (e: Exception) {
                            }
                            try {
                                val description = xml.getAttributeValue(null, "descr")

                                // A missing descr attribute makes this call throw inside the try,
                                // leaving description at -1.
                                item.description = getResourceId(description, R.string::class.java)
                            } catch (e: Exception) {
                            }
                            // The first checked option whose parent still has no description (-1)
                            // lends its title as the parent's description.
                            if (item.checked && item.parent != null && item.parent?.description!! < 0) {
                                item.parent?.description = item.title
                            }
                            when (item.name) {
                                "settings.app.version.number" -> {
                                    item.formatValue = 19052001
                                    if (Versions.releaseNumber > 0) {
                                        // A releaseNumber above 19052001 selects the "old" text,
                                        // one below selects "test", and an equal one selects
                                        // "actual"; a releaseNumber of 0 or less keeps the XML
                                        // description.
                                        item.description = when {
                                            Versions.releaseNumber > 19052001 -> R.string.settings_app_version_number_old
                                            Versions.releaseNumber < 19052001 -> R.string.settings_app_version_number_test
                                            else -> R.string.settings_app_version_number_actual
                                        }
                                    }
                                }
                                "settings.app.version.update" -> {
                                    // A newer release shows its number; otherwise the description
                                    // shows the last check time, with lastChecking taken as epoch
                                    // milliseconds.
                                    if (Versions.releaseNumber > 19052001) {
                                        item.description = R.string.settings_app_version_number_update
                                        item.formatValueDescription = Versions.releaseNumber
                                    } else {
                                        item.description = R.string.settings_app_version_update_description_last
                                        val sdf = SimpleDateFormat("dd MMMM yyyy HH:mm", AppSingleton.getLocale())
                                        item.formatValueDescription = sdf.format(java.util.Date(Versions.lastChecking))
                                    }
                                }
                            }
                        }
                    }
                    // Climbs back to the parent; the root's own end tag leaves item at the root,
                    // which becomes the result.
                    XmlPullParser.END_TAG -> if (item?.parent != null)
                        item = item.parent
                    XmlPullParser.START_DOCUMENT -> {
                    }
                }
                xml.next()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Parse error: " + e.message)
            item = null
        }
        mItem = item
        return mItem!!
    }

    fun getResourceId(resourceName: String, classJava: Class<*>): Int {
        if (resourceName.startsWith("@"))
            return resourceName.substring(1).toInt()
        return V2Helper.getResourceId(resourceName, classJava)
    }

    /**
     * Reparses on every call, returning a fresh tree with fresh observer registrations.
     */
    fun getItems(): SettingsItem {
        return parseXml()
    }

    fun toggleDevel(): Boolean {
        isDebug = !isDebug
        // Persisted so that the next parseXml reads back the same flag.
        AppSingleton.getPreference().edit().putBoolean("settings.developer", isDebug).apply()
        return isDebug
    }

    fun padding(): Int {
        return 0
    }

    /**
     * Equality and hashing use only type, title and the parent chain, so mutable fields such as
     * value or checked never change an item's identity.
     */
    data class SettingsItem(val type: String, val title: Int, val parent: SettingsItem?) : MyObservable<SettingsItem.ItemObserver>() {
        var isHeader: Boolean = false
        var name: String? = null
        var method: String? = null
        var value: String? = null
            set(value) {
                // Observers are notified on every real change, but preferences are written only
                // when an earlier non-null value is replaced.
                val oldValue = field
                if (oldValue != value) {
                    if (field != null)
                        AppSingleton.getPreference().edit().putString(name, value).apply()
                    field = value
                    notifyObserver {
                        for (observer in mObservers)
                            observer.onChangeValue(value)
                    }
                }
            }
        var debug = false
        /**
         * -1 means no description; the check on checked options relies on this.
         */
        var description = -1
        var formatValue: Any? = null
        var formatValueDescription: Any? = null
        var checked = false
        var enabled = true
        val childrenItems= ArrayList<SettingsItem>()
        /**
         * Enables this item when the watched sibling's new value equals enabledValue and disables
         * it otherwise.
         */
        var enableListener: ItemObserver = object : ItemObserver {
            override fun onChangeValue(value: String?) {
                enabled = value == enabledValue
            }
        }
        var enabledValue: String? = null

        interface ItemObserver {
            fun onChangeValue(value: String?) {}
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SettingsItem) return false

            if (type != other.type) return false
            if (title != other.title) return false
            // Compares parents recursively up to the root, so two children with the same type and
            // title under equal parents are equal even if their names differ.
            if (parent != other.parent) return false

            return true
        }

        /**
         * Mirrors equals by combining type, title and the parent's hash, so it also walks the
         * whole parent chain.
         */
        override fun hashCode(): Int {
            var result = type.hashCode()
            result = 31 * result + title
            result = 31 * result + (parent?.hashCode() ?: 0)
            return result
        }
    }
}
