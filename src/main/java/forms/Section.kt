package forms

/** A section of the K3 right panel: its title and icons in the section menu, its form's class and its name (`"profile"`, `"bill"` …). */
class Section(val title: String, val idleIcon: Int, val activeIcon: Int, val layoutClass: Class<*>, val name: String)
