package com.selvario.reels

import dispatch.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.put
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

internal class ReelRepository(
    private val apiClient: HttpClient,
) : ReelApi {

    /**
     * Extra fields from the server are ignored, so they don't make decoding fail and turn a good
     * response into a Failure.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun markReelFlag(id: String, on: Boolean): ApiResult<ReelMarked> = withContext(AppDispatchers.io()) {
        // Cancellation is rethrown so the coroutine still stops, rather than being reported as a
        // "network" failure.
        try {
            val response = apiClient.put("v1/app/reels/comments/" + id + "/like") { contentType(ContentType.Application.Json); setBody(ReelOnBody(on)) }
            // A body that cannot be read or decoded leaves the envelope empty instead of failing the request
            val env = runCatching { json.decodeFromString<ReelEnvelope<ReelMarked>>(response.bodyAsText()) }.getOrNull()
            // Success needs both a 2xx status and decoded data, so a 2xx with an empty or
            // unreadable body still becomes a Failure carrying the status code.
            if (response.status.isSuccess() && env?.data != null) ApiResult.Success(env.data!!) else ApiResult.Failure(env?.error ?: "error", env?.message ?: "Something went wrong", response.status.value)
        } catch (e: Exception) { if (e is CancellationException) throw e; ApiResult.Failure("network", "No connection") }
    }

    override suspend fun completeReel(id: String): ApiResult<ReelDone> = withContext(AppDispatchers.io()) {
        try {
            val response = apiClient.delete("v1/app/reels/comments/" + id)
            val env = runCatching { json.decodeFromString<ReelEnvelope<ReelDone>>(response.bodyAsText()) }.getOrNull()
            if (response.status.isSuccess() && env?.data != null) ApiResult.Success(env.data!!) else ApiResult.Failure(env?.error ?: "error", env?.message ?: "Something went wrong", response.status.value)
        } catch (e: Exception) { if (e is CancellationException) throw e; ApiResult.Failure("network", "No connection") }
    }

    companion object
}
