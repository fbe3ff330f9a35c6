package com.selvario.reels

import dispatch.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import api.ApiResult

class ReelRepository(apiClient: HttpClient) : ReelApi {

    private val httpClient: HttpClient = apiClient

    override suspend fun markReel(reelId: String, on: Boolean): ApiResult<ReelMarked> =
        withContext(AppDispatchers.io()) {
            try {
                val response = httpClient.post("v1/app/reels/$reelId/like") {
                    contentType(ContentType.Application.Json)
                    setBody(ReelOnBody(on))
                }
                // A body that is empty, not JSON or of another shape gives a null envelope here,
                // so the failure falls back to "error" rather than throwing.
                val envelope = runCatching {
                    json.decodeFromString<ReelEnvelope<ReelMarked>>(response.bodyAsText())
                }.getOrNull()
                val marked = envelope?.data
                // A 2xx status without a data object still counts as a failure and carries the
                // HTTP status.
                if (response.status.isSuccess() && marked != null) {
                    ApiResult.Success(marked)
                } else {
                    ApiResult.Failure(
                        code = envelope?.code ?: "error",
                        message = envelope?.message ?: "Something went wrong",
                        status = response.status.value,
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown before the general catch so that coroutine cancellation propagates
                // instead of being reported as a "network" failure.
                throw e
            } catch (e: Exception) {
                // Any exception thrown by the request or by reading the body ends here, so no
                // httpStatus is set.
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }

    override suspend fun markReelState(reelId: String, on: Boolean): ApiResult<ReelMarked> =
        withContext(AppDispatchers.io()) {
            try {
                // Same handling as markReel; only the endpoint path differs.
                val response = httpClient.post("v1/app/reels/$reelId/save") {
                    contentType(ContentType.Application.Json)
                    setBody(ReelOnBody(on))
                }
                val envelope = runCatching {
                    json.decodeFromString<ReelEnvelope<ReelMarked>>(response.bodyAsText())
                }.getOrNull()
                val marked = envelope?.data
                if (response.status.isSuccess() && marked != null) {
                    ApiResult.Success(marked)
                } else {
                    ApiResult.Failure(
                        code = envelope?.code ?: "error",
                        message = envelope?.message ?: "Something went wrong",
                        status = response.status.value,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }

    /**
     * Unknown keys are ignored so that extra server fields do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    companion object
}
