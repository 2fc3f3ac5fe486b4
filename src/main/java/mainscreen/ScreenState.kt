package mainscreen

import navigation.ScreenState as Sections

/**
 * The K3 main screen's stage as UiFragment names it: the section of [Sections] that is open (the
 * EPG is the left lists, the posters the right panel, the player its controls), NONE when none is.
 * The dashboard stage is the dashboard over the screen, which no section opens.
 */
object ScreenState {
    enum class Stage { NONE, DASHBOARD, EPG, POSTERS, PLAYER }

    val stage: Stage
        get() = when (Sections.section) {
            Sections.Section.LEFT -> Stage.EPG
            Sections.Section.RIGHT -> Stage.POSTERS
            Sections.Section.PLAYER -> Stage.PLAYER
            Sections.Section.NONE -> Stage.NONE
        }

    fun transition(stage: Stage) = Sections.show(
        when (stage) {
            Stage.EPG -> Sections.Section.LEFT
            Stage.POSTERS -> Sections.Section.RIGHT
            Stage.PLAYER -> Sections.Section.PLAYER
            else -> Sections.Section.NONE
        }
    )
}
