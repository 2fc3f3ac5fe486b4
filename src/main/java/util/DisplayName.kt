package util

/** A tag or genre name as shown: its first letter upper-case, e.g. "drama" gives "Drama". */
fun String.toDisplayName(): String = replaceFirstChar { it.titlecase() }
