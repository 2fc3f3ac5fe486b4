package tv.zaltato.android.internal

// Tries to initialize the EPG up to three times while the current account key stays the same.
suspend fun epgInit(key: String) {
    var attempt = 1

    while (key == Auth.currentAccount?.key) {
        // There are at most three tryInit calls: attempt reaches 3 after the second failure, so
        // the loop then breaks on any result.
        if (Epg.tryInit(key) || attempt >= 3) {
            break
        }
        attempt++
    }
}
