package we

/**
 * The K3 settings tree: entries with a type (1 a disabled note, 2 a sub-page, 3 an action, 4 a
 * choice in its [SettingsEntry.link] group, 5 a switch); a page lists the children of its entry.
 */
class SettingsModel {
    /** A row as the settings list shows it. */
    class SettingsEvent(
        val id: Long,
        val type: Int,
        val title: String,
        val description: String,
        val enabled: Boolean,
        val checked: Boolean
    )

    inner class SettingsEntry(
        val id: Long,
        val type: Int,
        val titleRes: Int,
        val titleArg: Any? = null,
        val description: Any? = null,
        var checked: Boolean = false,
        var link: SettingsEntry? = null
    ) {
        private val children = ArrayList<SettingsEntry>()

        val model: SettingsModel get() = this@SettingsModel

        fun children(): List<SettingsEntry> = children
    }

    /** The page shown. */
    var root = SettingsEntry(0, 2, 0)

    fun getEntries(entry: SettingsEntry): List<SettingsEntry> = entry.children()
}
