package remote

/** The outcome of a Megogo request: its value, or the error's text. */
sealed class LoadResult<out T> {
    class Success<T>(val value: T) : LoadResult<T>()
    class Error(val message: String) : LoadResult<Nothing>()
}
