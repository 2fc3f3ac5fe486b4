package network

/** The outcome of a media request: its data, or the error's text. */
sealed class MediaResult<out T> {
    class Success<T>(val data: T) : MediaResult<T>()
    class Error(val message: String) : MediaResult<Nothing>()
}
