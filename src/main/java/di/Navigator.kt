package di

import javax.inject.Inject

/** What the Hilt screens are handed to navigate with; the screens of the tree navigate by their NavController and call none of its members. */
class Navigator @Inject constructor()
