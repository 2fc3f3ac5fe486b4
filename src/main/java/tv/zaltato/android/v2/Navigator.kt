package tv.zaltato.android.v2

/**
 * Shows and hides the main UI's panels by driving [UiDriver].
 */
class Navigator private constructor() {

    /**
     * true selects the left panel (which opens the UI); false closes the UI if the left panel is
     * the one shown.
     */
    fun showLeft(show: Boolean) {
        if (show) UiDriver.selectedPanel = UiDriver.Panels.LEFT
        else if (UiDriver.selectedPanel == UiDriver.Panels.LEFT) UiDriver.open = false
    }

    companion object {
        @JvmStatic
        val instance = Navigator()
    }
}
