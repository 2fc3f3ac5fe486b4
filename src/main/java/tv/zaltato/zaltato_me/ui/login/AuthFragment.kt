/*
 * Hosts the authentication navigation graph in a child NavHostFragment inside R.id.container and
 * makes it the primary navigation fragment so it handles back presses.
 */
package tv.zaltato.zaltato_me.ui.login

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.navigation.fragment.NavHostFragment
import dagger.hilt.android.AndroidEntryPoint
import tv.zaltato.android.R

@AndroidEntryPoint
class AuthFragment : Fragment(R.layout.auth_fragment) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the host itself, so adding it again would
        // create a second one.
        if (savedInstanceState == null) {
            childFragmentManager.commit {
                val host = NavHostFragment.create(R.navigation.auth_navigation)
                add(R.id.container, host)
                setPrimaryNavigationFragment(host)
            }
        }
    }
}
