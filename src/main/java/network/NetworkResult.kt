package network

/** The outcome of a request: the body's data, the server's error answer, or a failure to get one. */
sealed class NetworkResult<out T>

class SuccessResult<out T>(val data: T) : NetworkResult<T>()

class ErrorResult(val code: Int, val error: String) : NetworkResult<Nothing>()

class FailureResult(val error: String) : NetworkResult<Nothing>()
