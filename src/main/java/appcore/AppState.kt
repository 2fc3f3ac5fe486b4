package appcore

/** The K3 authorisation states (Auth.setState). */
enum class AppState { INIT, INIT_ERROR, WAIT, WIZARD, READY, LOGOUT }
