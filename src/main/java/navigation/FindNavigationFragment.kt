package navigation

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/** The fragment whose view holds [view], or null when it is in none. */
fun findNavigationFragment(view: View): Fragment? = runCatching { FragmentManager.findFragment<Fragment>(view) }.getOrNull()
