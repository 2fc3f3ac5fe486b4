package appcore

/** An activity that follows the K3 Auth's states (Auth.onActivityStarted). */
interface StateListener {
    fun onStateChanged(oldState: AppState, newState: AppState)
    fun isBusy(): Boolean
    fun showMessage(text: String)
    fun onError(message: String)
}
