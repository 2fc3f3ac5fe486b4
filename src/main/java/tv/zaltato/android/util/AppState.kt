package tv.zaltato.android.util

/**
 * Whether the app's main screen is the active one; a screen shown in its place sets it to false.
 */
object AppState {
    @Volatile
    private var active = false

    fun setActive(active: Boolean) {
        this.active = active
    }
}
