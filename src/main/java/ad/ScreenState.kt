package ad

/**
 * The stage of the K3 main screen, as UiFragment reads it: nothing shown (NONE, before the
 * fragment's enter animation and after its exit), the dashboard, the EPG, the posters or the player.
 */
object ScreenState {
    enum class Stage { NONE, DASHBOARD, EPG, POSTERS, PLAYER }

    var stage = Stage.NONE
        private set

    fun transition(stage: Stage) {
        this.stage = stage
    }
}
