package rowlayout

/** Two pixel offsets (the row managers' edge offsets). */
typealias IntPair = Pair<Int, Int>
