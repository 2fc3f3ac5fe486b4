package network

import javax.inject.Inject

/** The Hilt generation's network access; the views that take it ask nothing of it yet (the main version's is data/NetworkManager). */
class NetworkManager @Inject constructor()
