package search2

import api.ApiResult
import dispatch.AppDispatchers
import errors.ErrorMapper
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/** The `{success, data, code, message}` envelope, read for its data. */
@Serializable
internal class DataEnvelope<T>(val data: T? = null)

/**
 * Sends one request on the IO dispatcher: a 2xx answer is decoded, any other status becomes a
 * Failure with the server's code, message and status, and a thrown exception a Failure without one.
 */
internal suspend fun <T> ErrorMapper.apiCall(
    send: suspend () -> HttpResponse,
    decode: suspend (HttpResponse) -> T,
): ApiResult<T> = withContext(AppDispatchers.io()) {
    try {
        val response = send()
        if (!response.status.isSuccess()) {
            val error = fromBody(response.bodyAsText())
            ApiResult.Failure(error.code, error.message, response.status.value)
        } else {
            ApiResult.Success(decode(response))
        }
    } catch (exception: Exception) {
        val error = fromException(exception)
        ApiResult.Failure(error.code, error.message)
    }
}
