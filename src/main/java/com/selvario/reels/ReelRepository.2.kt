package com.selvario.reels

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

// Reel endpoints of the app API. Responses arrive wrapped in a ReelEnvelope and
// are turned into an ApiResult.
class ReelRepository(
    private val apiClient: HttpClient,
) : ReelApi {

    private val json: Json = Json

    override suspend fun getSaved(before: String?): ApiResult<ReelItems> =
        withContext(AppDispatchers.io()) {
            try {
                val response = apiClient.get("v1/app/reels/saved") {
                    // With no cursor the parameter is left out entirely.
                    before?.let { parameter("before", it) }
                }
                // A body that cannot be read or decoded counts as a missing envelope.
                val envelope = runCatching {
                    json.decodeFromString(ReelEnvelope.serializer(ReelItems.serializer()), response.bodyAsText())
                }.getOrNull()
                val data = envelope?.data
                // A 2xx status alone is not enough: a missing or undecodable envelope, or null
                // data, yields a Failure.
                if (response.status.isSuccess() && data != null) {
                    ApiResult.Success(data)
                } else {
                    // Keeps the HTTP status; the generic code and message fill in when the
                    // envelope lacks them.
                    ApiResult.Failure(envelope?.code ?: "error", envelope?.message ?: "Something went wrong", response.status.value)
                }
            } catch (e: Exception) {
                // Cancellation must propagate so the coroutine stops; without this rethrow it
                // would be reported as a "network" failure.
                if (e is CancellationException) throw e
                // Body read errors are already absorbed above, so this covers failures of the
                // request itself.
                ApiResult.Failure("network", "No connection")
            }
        }

    override suspend fun markSeen(items: List<ReelSeen>): ApiResult<ReelDone> = withContext(AppDispatchers.io()) {
        try {
            val response = apiClient.post("v1/app/reels/seen") {
                contentType(ContentType.Application.Json)
                setBody(ReelSeenBody(items))
            }
            // A body that cannot be read or decoded counts as a missing envelope.
            val envelope = runCatching {
                json.decodeFromString(ReelEnvelope.serializer(ReelDone.serializer()), response.bodyAsText())
            }.getOrNull()
            val data = envelope?.data
            if (response.status.isSuccess() && data != null) {
                ApiResult.Success(data)
            } else {
                ApiResult.Failure(envelope?.code ?: "error", envelope?.message ?: "Something went wrong", response.status.value)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    companion object
}
