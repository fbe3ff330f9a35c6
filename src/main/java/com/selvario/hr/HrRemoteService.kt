package com.selvario.hr

import dispatch.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext
import api.ApiResult
import java.util.concurrent.CancellationException

/**
 * HR + Team HR transport over the shared [HttpClient], mapping every response onto the
 * [ApiResult] success-vs-[ApiResult.Failure] split.
 *
 * Every call runs on [AppDispatchers.io()].
 */
class HrRemoteService(private val httpClient: HttpClient) : HrApi {

    override suspend fun fetchStatus(): ApiResult<HrStatus> = withContext(AppDispatchers.io()) {
        fetch<HrStatus> { get(BASE) }
    }

    override suspend fun fetchMe(): ApiResult<HrMe> = withContext(AppDispatchers.io()) {
        fetch<HrMe> { get("$BASE/me") }
    }

    override suspend fun fetchTeam(): ApiResult<HrTeam> = withContext(AppDispatchers.io()) {
        fetch<HrTeam> { get("$BASE/team") }
    }

    override suspend fun submitChange(change: HrChange): ApiResult<HrChangeAnswer> = withContext(AppDispatchers.io()) {
        fetch<HrChangeAnswer> {
            post("$BASE/convo/turn") {
                setBody(change)
                contentType(ContentType.Application.Json)
            }
        }
    }

    override suspend fun fetchRequestPage(): ApiResult<HrRequestPage> = withContext(AppDispatchers.io()) {
        fetch<HrRequestPage> { get("$BASE/requests") }
    }

    override suspend fun fetchDocuments(): ApiResult<HrDocuments> = withContext(AppDispatchers.io()) {
        fetch<HrDocuments> { get("$BASE/documents") }
    }

    override suspend fun fetchDocLink(id: String): ApiResult<HrDocLink> = withContext(AppDispatchers.io()) {
        fetch<HrDocLink> { get("$BASE/documents/$id/fileUrl") }
    }

    override suspend fun removeDocument(id: String): ApiResult<HrRemoved> = withContext(AppDispatchers.io()) {
        fetch<HrRemoved> { delete("$BASE/documents/$id") }
    }

    override suspend fun fetchPendingRequestPage(): ApiResult<HrRequestPage> = withContext(AppDispatchers.io()) {
        fetch<HrRequestPage> { get("$BASE/approvals") }
    }

    override suspend fun fetchRequest(id: String): ApiResult<HrRequest> = withContext(AppDispatchers.io()) {
        fetch<HrRequest> { get("$BASE/approvals/$id") }
    }

    override suspend fun decideRequest(id: String, approve: Boolean, comment: String): ApiResult<HrRequest> = withContext(AppDispatchers.io()) {
        fetch<HrRequest> {
            post("$BASE/approvals/$id/act") {
                // The server takes a single action string, so the flag maps true to "approve" and
                // false to "reject". The comment goes out as the note.
                setBody(HrActBody(action = if (approve) "approve" else "reject", note = comment))
                contentType(ContentType.Application.Json)
            }
        }
    }

    override suspend fun cancelRequest(id: String): ApiResult<HrRequest> = withContext(AppDispatchers.io()) {
        // Cancel is a POST with no body, unlike the act endpoint.
        fetch<HrRequest> { post("$BASE/approvals/$id/cancel") }
    }

    /**
     * Sends the request and decodes the [HrEnvelope] body. A 2xx status with data yields
     * [ApiResult.Success]; anything else yields [ApiResult.Failure] carrying the envelope's error
     * and message (or generic fallbacks) and the HTTP status. Transport errors become a "network"
     * failure, while cancellation is rethrown.
     */
    private suspend inline fun <reified T> fetch(request: HttpClient.() -> HttpResponse): ApiResult<T> = try {
        val response = httpClient.request()
        // Decoding is wrapped on its own so that a body which isn't a valid envelope, such as an
        // HTML error page, gives a Failure carrying the real HTTP status rather than reaching the
        // outer catch as "network".
        val envelope = runCatching { hrJson.decodeFromString<HrEnvelope<T>>(response.bodyAsText()) }.getOrNull()
        val data = envelope?.data
        // A 2xx status alone is not enough: a success envelope whose data is null is still
        // reported as a Failure.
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
        // Cancellation must propagate so the caller's coroutine, and this withContext, actually
        // stop instead of seeing a "No connection" result.
        if (e is CancellationException) throw e
        // No status code is passed because no response was received.
        ApiResult.Failure("network", "No connection")
    }

    companion object {
        private const val BASE = "v1/app/hr"
    }
}
