package mainscreen

/** What the K3 main screen shows over the player: nothing (NONE), or a panel or menu (PANEL). */
object SharedModel {
    enum class State { NONE, PANEL }

    var state = State.NONE
}
