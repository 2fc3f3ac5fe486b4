package navigation

import android.os.Bundle
import android.view.View
import androidx.navigation.NavDirections
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/** The fragment whose view holds [view], or null when it is in none. */
fun findNavigationFragment(view: View): Fragment? = runCatching { FragmentManager.findFragment<Fragment>(view) }.getOrNull()

/** An action of the graph with its arguments. */
class BundleDirections(override val actionId: Int, override val arguments: Bundle) : NavDirections
