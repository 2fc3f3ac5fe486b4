package catalog

/** A catalogue button's state: shown as given, waiting for its catalogue, or locked for adults. */
enum class SelectState { NORMAL, WAIT, ADULT }
