/*
 * Callback for code that reacts to a change of Auth state.
 */
package tv.zaltato.android.data

interface AuthObserver{
    fun onAuthStateChanged(state: Auth.States)
}
