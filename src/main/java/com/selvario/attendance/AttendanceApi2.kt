package com.selvario.attendance

import dispatch.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import api.ApiResult

class AttendanceApi2(private val client: HttpClient) : AttendanceApi {

    companion object

    private val json = Json { configureJson() }

    private fun HttpRequestBuilder.setJsonBody(body: Any?) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    override suspend fun fetchAttendanceStatus(): ApiResult<AttStatus> = withContext(AppDispatchers.io()) {
        try {
            val response = client.get("v1/app/attendance/status")
            // A body that isn't valid JSON gives a null envelope instead of throwing, so it still
            // becomes a Failure carrying the HTTP status.
            val env = runCatching {
                json.decodeFromString(AttEnvelope.serializer(AttStatus.serializer()), response.bodyAsText())
            }.getOrNull()
            // Success needs both a 2xx status and non-null data; otherwise the envelope's code and
            // message are used when present.
            env?.data?.takeIf { response.status.isSuccess() && it != null }
                ?.let { ApiResult.Success(it) }
                ?: ApiResult.Failure(env?.code ?: "error", env?.message ?: "Something went wrong", response.status.value)
        } catch (e: Exception) {
            // Coroutine cancellation must propagate rather than be reported as a network failure.
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }
}
