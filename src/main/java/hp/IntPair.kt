package hp

/** Two pixel offsets (the row managers' edge offsets). */
typealias IntPair = Pair<Int, Int>
