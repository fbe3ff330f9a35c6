package com.selvario.reels

import api.ApiResult
import dispatch.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

// Ktor-backed implementation of ReelApi; every call runs on the app's IO dispatcher.
class ReelRepository(
    private val httpClient: HttpClient,
) : ReelApi {

    /**
     * Unknown server fields are ignored, so extra keys do not make decoding fail and turn a good
     * response into a Failure.
     */
    private val json: Json = Json { ignoreUnknownKeys = true }

    companion object {
        private const val ERROR_NETWORK = "network"
        private const val MESSAGE_NETWORK = "No connection"
        private const val ERROR_GENERIC = "error"
        private const val MESSAGE_GENERIC = "Something went wrong"
    }

    override suspend fun getCommentsPage(commentId: String, cursor: String?): ApiResult<ReelComments> {
        return withContext(AppDispatchers.io()) {
        try {
            val response = httpClient.get("v1/app/reels/comments/$commentId/replies") {
                // A null cursor omits "after" and requests the first page.
                if (cursor != null) parameter("after", cursor)
            }
            val code = response.status.value
            // A body that cannot be read or decoded is treated as an empty envelope.
            val env = runCatching {
                json.decodeFromString(ReelEnvelope.serializer(ReelComments.serializer()), response.bodyAsText())
            }.getOrNull()
            // A 2xx status alone is not success: a 2xx response without data also becomes a
            // Failure carrying the real status code.
            if (response.status.isSuccess() && env?.data != null) {
                ApiResult.Success(env.data)
            } else {
                // The server's error and message are used when the envelope has them; otherwise
                // generic text is used.
                ApiResult.Failure(env?.error ?: ERROR_GENERIC, env?.message ?: MESSAGE_GENERIC, code)
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a network
            // failure by the catch below.
            throw e
        } catch (e: Exception) {
            // Reached only when the request itself throws, so no status code is available.
            ApiResult.Failure(ERROR_NETWORK, MESSAGE_NETWORK)
        }
    } }

    override suspend fun addComment(
        reelId: String,
        parentId: String?,
        text: String,
    ): ApiResult<ReelCommentAdded> = withContext(AppDispatchers.io()) {
        try {
            val response = httpClient.post("v1/app/reels/$reelId/comments") {
                contentType(ContentType.Application.Json)
                setBody(ReelTextBody(parentId = parentId, text = text))
            }
            val code = response.status.value
            // A body that cannot be read or decoded is treated as an empty envelope.
            val env = runCatching {
                json.decodeFromString(ReelEnvelope.serializer(ReelCommentAdded.serializer()), response.bodyAsText())
            }.getOrNull()
            if (response.status.isSuccess() && env?.data != null) {
                ApiResult.Success(env.data)
            } else {
                ApiResult.Failure(env?.error ?: ERROR_GENERIC, env?.message ?: MESSAGE_GENERIC, code)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.Failure(ERROR_NETWORK, MESSAGE_NETWORK)
        }
    }
}
