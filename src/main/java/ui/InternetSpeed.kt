package ui

/** The colours of the connection's speed levels, 0 (slowest, red) to 5 (fastest, green). */
object InternetSpeed {
    @JvmField
    val COLORS = intArrayOf(0xFFE53935.toInt(), 0xFFFB8C00.toInt(), 0xFFFDD835.toInt(), 0xFFC0CA33.toInt(), 0xFF7CB342.toInt(), 0xFF43A047.toInt())
}
