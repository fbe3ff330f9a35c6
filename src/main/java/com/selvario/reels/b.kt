package com.selvario.reels

import dispatch.Dispatchers
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import api.ApiResult
import java.util.concurrent.CancellationException

class ReelRepository(private val apiClient: HttpClient) : ReelApi {

    /**
     * Unknown keys are ignored so extra server fields don't fail decoding, which would otherwise
     * turn a good response into a Failure.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun finishReel(id: String): ApiResult<ReelDone> = withContext(Dispatchers.io) {
        try {
            val response = apiClient.put("v1/app/reels/$id/not-interested") {
                contentType(ContentType.Application.Json)
                setBody(ReelOnBody(true))
            }
            // An unreadable body is treated like a missing envelope.
            val envelope = runCatching {
                json.decodeFromString<ReelEnvelope<ReelDone>>(response.bodyAsText())
            }.getOrNull()
            // Success needs both a 2xx status and non-null data; a 2xx without data still becomes
            // a Failure carrying that status code.
            if (response.status.isSuccess() && envelope?.data != null) {
                ApiResult.Success(envelope.data)
            } else {
                ApiResult.Failure(
                    envelope?.error ?: "error",
                    envelope?.message ?: "Something went wrong",
                    response.status.value
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being reported as a
            // network failure.
            throw e
        } catch (_: Exception) {
            // Any other exception, from the request or reading the body, is reported as no
            // connection, with no status code.
            ApiResult.Failure("network", "No connection")
        }
    }

    override suspend fun skipReel(id: String): ApiResult<ReelDone> = withContext(Dispatchers.io) {
        try {
            val response = apiClient.post("v1/app/reels/$id/share") {}
            // An unreadable body is treated like a missing envelope.
            val envelope = runCatching {
                json.decodeFromString<ReelEnvelope<ReelDone>>(response.bodyAsText())
            }.getOrNull()
            if (response.status.isSuccess() && envelope?.data != null) {
                ApiResult.Success(envelope.data)
            } else {
                ApiResult.Failure(
                    envelope?.error ?: "error",
                    envelope?.message ?: "Something went wrong",
                    response.status.value
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            ApiResult.Failure("network", "No connection")
        }
    }

    companion object
}
