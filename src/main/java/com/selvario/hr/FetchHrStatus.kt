package com.selvario.hr

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import api.ApiResult

public class FetchHrStatus(
    private val client: HttpClient,
) {
    public suspend operator fun invoke(scope: CoroutineScope): ApiResult<HrStatus> =
        try {
            val res = client.get("v1/app/hr/status")
            // A body that cannot be read or parsed leaves the envelope null.
            val envelope = scope.runCatching {
                JsonConfig.json.decodeFromString(
                    HrEnvelope.serializer(HrStatus.serializer()),
                    res.bodyAsText(),
                )
            }.getOrNull()
            val data = envelope?.data
            // A 2xx response without data still fails, passing on the envelope's code and message
            // when present.
            if (res.status.isSuccess() && data != null) {
                ApiResult.Success(data)
            } else {
                ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = res.status.value,
                )
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the caller's coroutine still stops; any other exception
            // becomes a network failure.
            if (e is CancellationException) throw e
            // Reached only when the request itself throws, so no HTTP status exists.
            ApiResult.Failure(code = "network", message = "No connection")
        }
}
