package com.selvario.reels

import dispatch.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import api.ApiResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Typed reel client. Every call decodes the server's [ReelEnvelope] and maps it to an [ApiResult].
 */
class ReelRepository(
    private val apiClient: HttpClient,
) : ReelApi {

    /**
     * Extra server fields are ignored; otherwise an unknown key would fail decoding and turn a
     * good response into a Failure.
     */
    private val json: Json = Json { ignoreUnknownKeys = true }

    /**
     * Runs the request on the app dispatcher. A success status with envelope data yields
     * [ApiResult.Success]; otherwise the envelope's error fields (or defaults) are reported
     * with the HTTP status. Any other exception except cancellation counts as no connection.
     */
    private suspend inline fun <reified T> execute(
        crossinline builder: HttpRequestBuilder.() -> Unit,
        crossinline parse: (String) -> ReelEnvelope<T>,
    ): ApiResult<T> = withContext(AppDispatchers.io()) {
        try {
            val response = apiClient.request(builder)
            // A body that fails to decode (for example a non-JSON error page) gives a null
            // envelope, so the failure still carries the HTTP status with default code and
            // message.
            val envelope = runCatching { parse(response.bodyAsText()) }.getOrNull()
            val data = envelope?.data
            // A 2xx response whose envelope has null data is still a Failure, reported with that
            // 2xx status.
            if (response.status.isSuccess() && data != null) {
                ApiResult.Success(data)
            } else {
                ApiResult.Failure(
                    envelope?.code ?: "error",
                    envelope?.message ?: "Something went wrong",
                    response.status.value,
                )
            }
        } catch (e: Exception) {
            // Cancellation must propagate so the coroutine actually stops; without this rethrow it
            // would be swallowed and reported as a "network" failure.
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    override suspend fun reportReel(reelId: String, kind: String, id: String): ApiResult<ReelDone> =
        execute(
            builder = {
                method = HttpMethod.Post
                url("v1/app/reels/$reelId/card-tap")
                contentType(ContentType.Application.Json)
                setBody(ReelCardBody(kind = kind, id = id))
            },
            parse = { body ->
                json.decodeFromString(ReelEnvelope.serializer(ReelDone.serializer()), body)
            },
        )

    /**
     * A null before or first is left out of the query entirely.
     */
    override suspend fun getComments(
        reelId: String,
        before: String?,
        first: String?,
    ): ApiResult<ReelComments> = execute(
        builder = {
            method = HttpMethod.Get
            url("v1/app/reels/$reelId/comments")
            before?.let { parameter("before", it) }
            first?.let { parameter("first", it) }
        },
        parse = { body ->
            json.decodeFromString(ReelEnvelope.serializer(ReelComments.serializer()), body)
        },
    )

    companion object
}
