package com.selvario.hr

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import api.ApiResult

/** Loads the current user's own HR requests. */
class FetchMyRequestsLambda(
    private val client: HttpClient,
) : suspend (CoroutineScope) -> ApiResult<HrRequestPage> {

    override suspend fun invoke(scope: CoroutineScope): ApiResult<HrRequestPage> = try {
        val response = client.get("v1/app/hr/me/requests") {
            // At most 50 requests come back; no later page is fetched here.
            parameter("limit", 50)
        }
        // An unreadable or malformed body is treated as a missing envelope.
        val envelope = runCatching {
            JsonConfig.json.decodeFromString(
                HrEnvelope.serializer(HrRequestPage.serializer()),
                response.bodyAsText(),
            )
        }.getOrNull()
        val data = envelope?.data
        // Success needs both a 2xx status and non-null data.
        if (response.status.isSuccess() && data != null) {
            ApiResult.Success(data)
        } else {
            val code = envelope?.code ?: "error"
            val message = envelope?.message ?: "Something went wrong"
            ApiResult.Failure(code, message, response.status.value)
        }
    } catch (e: Exception) {
        // Cancellation must propagate; any other exception, such as a failed request, becomes a
        // "network" failure without an HTTP status.
        if (e is CancellationException) throw e
        ApiResult.Failure("network", "No connection")
    }
}
