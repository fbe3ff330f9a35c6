package com.selvario.hr

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import api.ApiResult

/** Loads a single HR approval request by its id. */
class FetchApprovalLambda(
    private val client: HttpClient,
    private val id: String,
) : suspend (CoroutineScope) -> ApiResult<HrRequest> {

    override suspend fun invoke(scope: CoroutineScope): ApiResult<HrRequest> = try {
        val response = client.get("v1/app/hr/approvals/$id")
        // An unreadable or malformed body is treated as a missing envelope.
        val envelope = runCatching {
            JsonConfig.json.decodeFromString(
                HrEnvelope.serializer(HrRequest.serializer()),
                response.bodyAsText(),
            )
        }.getOrNull()
        val data = envelope?.data
        // A 2xx status without data still fails, carrying the HTTP status.
        if (response.status.isSuccess() && data != null) {
            ApiResult.Success(data)
        } else {
            // Server code and message win; fallbacks cover a body that failed to decode.
            val code = envelope?.code ?: "error"
            val message = envelope?.message ?: "Something went wrong"
            ApiResult.Failure(code, message, response.status.value)
        }
    } catch (e: Exception) {
        // Rethrow cancellation so the calling coroutine stops instead of reporting a lost
        // connection.
        if (e is CancellationException) throw e
        ApiResult.Failure("network", "No connection")
    }
}
