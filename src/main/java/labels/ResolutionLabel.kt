package labels

/** A frame size as its line count, e.g. 1920×1080 → "1080p"; "" while unknown. */
fun resolutionLabel(width: Int, height: Int): String = if (width > 0 && height > 0) "${height}p" else ""
