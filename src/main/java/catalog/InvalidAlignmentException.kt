package catalog

/** A focus gravity that the row's orientation does not support. */
class InvalidAlignmentException : IllegalStateException("focus gravity not supported for this orientation")
