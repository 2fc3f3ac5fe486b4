package util

/** A date label without the abbreviation dot some locales put after a short month name ("дек."). */
val String.cropEnd: String
    get() = trimEnd('.')
