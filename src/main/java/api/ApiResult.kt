package api

/**
 * The outcome of one API call: the decoded value, or a failure with the server's error code, a
 * message to show and the HTTP status when a response was read.
 */
sealed class ApiResult<out T> {
    data class Success<out T>(val value: T) : ApiResult<T>()
    data class Failure(val code: String, val message: String, val status: Int? = null) : ApiResult<Nothing>()
}
