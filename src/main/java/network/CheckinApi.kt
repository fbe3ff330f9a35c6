/*
 * Wraps the device check-in in two requests that return ApiResult: requestNonce fetches a nonce
 * and server key, and the caller then passes both to checkIn along with the request body. Both
 * requests run through call, which maps a 2xx reply to Success with the decoded body. Any other
 * status becomes a Failure with the server's code and message, and a thrown exception becomes a
 * "network" Failure.
 */
package network

import api.ApiResult
import com.selvario.models.CheckinData
import com.selvario.models.CheckinRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class NonceData(val nonce: String? = null, val serverKey: String? = null)

@Serializable
data class NonceResponse(val success: Boolean = false, val data: NonceData? = null, val message: String? = null)

@Serializable
data class CheckinResponse(val success: Boolean = false, val data: CheckinData? = null, val message: String? = null)

@Serializable
private data class ErrorEnvelope(val code: String? = null, val message: String? = null)

/**
 * The device check-in calls over the authenticated client: a fresh nonce from the server, then
 * the check-in signed over it. The nonce and the server key it came with also go in headers.
 */
class CheckinApi(private val client: HttpClient) {
    /**
     * Used only for error bodies, so unknown fields are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun requestNonce(): ApiResult<NonceResponse> = call {
        client.post("v1/student/security/checkin/nonce")
    }

    suspend fun checkIn(request: CheckinRequest, nonce: String, serverKey: String): ApiResult<CheckinResponse> = call {
        client.post("v1/student/security/checkin") {
            contentType(ContentType.Application.Json)
            header("X-Checkin-Nonce", nonce)
            // An empty key leaves this header out, while the nonce header is always sent.
            if (serverKey.isNotEmpty()) header("X-Server-Key", serverKey)
            setBody(request)
        }
    }

    private suspend inline fun <reified T> call(send: () -> HttpResponse): ApiResult<T> = try {
        val response = send()
        if (response.status.isSuccess()) {
            ApiResult.Success(response.body<T>())
        } else {
            // A body that doesn't parse gives null, so an HTML 503 page yields code "error", the
            // status description as message, and 503.
            val error = runCatching { json.decodeFromString(ErrorEnvelope.serializer(), response.bodyAsText()) }.getOrNull()
            ApiResult.Failure(error?.code ?: "error", error?.message ?: response.status.description, response.status.value)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ApiResult.Failure("network", e.message ?: "No connection")
    }
}
