package presentation

/** The cabinet's presenter, as CabinetFragment holds it (set by injection). */
class CabinetPresenter
