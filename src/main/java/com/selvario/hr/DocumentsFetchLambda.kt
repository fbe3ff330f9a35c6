package com.selvario.hr

import api.ApiResult
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

class DocumentsFetchLambda(
    private val client: HttpClient,
) : suspend (CoroutineScope) -> ApiResult<HrDocuments> {

    override suspend fun invoke(scope: CoroutineScope): ApiResult<HrDocuments> {
        try {
            val response = client.get("v1/app/hr/me/documents")
            // An unreadable body or one not matching the envelope yields null, so Failure uses the
            // default code and message but keeps the HTTP status.
            val envelope = try {
                val body = response.bodyAsText()
                JsonConfig.json.decodeFromString(
                    HrEnvelope.serializer(HrDocuments.serializer()), body,
                )
            } catch (_: Throwable) {
                null
            }
            val data = envelope?.data
            // A 2xx response without data still fails.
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
            // Rethrown so cancellation never turns into "No connection".
            throw ce
        } catch (_: Exception) {
            return ApiResult.Failure("network", "No connection")
        }
    }
}
