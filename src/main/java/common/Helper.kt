package common

import javax.inject.Inject

/** The Hilt generation's shared helper; MainFragmentHost holds one, no file calls a member of it. */
class Helper @Inject constructor()
