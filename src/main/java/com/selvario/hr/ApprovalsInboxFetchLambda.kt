package com.selvario.hr

import api.ApiResult
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

class ApprovalsInboxFetchLambda(
    private val client: HttpClient,
) : suspend (CoroutineScope) -> ApiResult<HrRequestPage> {

    override suspend fun invoke(scope: CoroutineScope): ApiResult<HrRequestPage> {
        try {
            val response = client.get("v1/app/hr/approvals/inbox") {
                // Asks for at most 50 items in one request.
                parameter("limit", 50)
            }
            // An unreadable or mismatched body becomes null, giving the default code and message
            // with the real HTTP status.
            val envelope = try {
                val body = response.bodyAsText()
                JsonConfig.json.decodeFromString(
                    HrEnvelope.serializer(HrRequestPage.serializer()), body,
                )
            } catch (_: Throwable) {
                null
            }
            val data = envelope?.data
            // Success needs both a 2xx status and non-null data.
            return if (response.status.isSuccess() && data != null) {
                ApiResult.Success(data)
            } else {
                ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = response.status.value,
                )
            }
        } catch (ce: CancellationException) {
            // Rethrown first so cancellation is not reported as a network failure.
            throw ce
        } catch (_: Exception) {
            return ApiResult.Failure("network", "No connection")
        }
    }
}
