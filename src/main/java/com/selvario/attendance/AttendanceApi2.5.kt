package com.selvario.attendance

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class AttendanceApi2(private val apiClient: HttpClient) : AttendanceApi {
    companion object;

    /**
     * Extra fields from the server are ignored instead of failing decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    override suspend fun refreshClass(sessionId: String): ApiResult<RefreshAnswer> =
        withContext(AppDispatchers.io()) {
            try {
                val resp = apiClient.post("v1/app/attendance/class/teach/sessions/$sessionId/refresh")
                // A body that isn't a valid envelope, such as an HTML error page, decodes to null
                // rather than throwing, so the HTTP status is still reported.
                val env = runCatching {
                    json.decodeFromString(
                        AttEnvelope.serializer(RefreshAnswer.serializer()),
                        resp.bodyAsText()
                    )
                }.getOrNull()
                val data = env?.data
                // A 2xx response with no data field still counts as a failure.
                if (resp.status.isSuccess() && data != null) ApiResult.Success(data)
                else ApiResult.Failure(
                    code = env?.code ?: "error",
                    message = env?.message ?: "Something went wrong",
                    status = resp.status.value
                )
            } catch (e: CancellationException) {
                // CancellationException is an Exception, so without this rethrow the catch below
                // would swallow coroutine cancellation and return a Failure instead.
                throw e
            } catch (e: Exception) {
                // Any thrown exception is reported as "network", with no HTTP status attached.
                ApiResult.Failure(
                    "network",
                    "No connection"
                )
            }
        }

    override suspend fun fetchLiveSession(sessionId: String): ApiResult<ClassSession> =
        withContext(AppDispatchers.io()) {
            try {
                val resp = apiClient.post("v1/app/attendance/class/teach/sessions/$sessionId/close")
                val env = runCatching {
                    json.decodeFromString(
                        AttEnvelope.serializer(ClassSession.serializer()),
                        resp.bodyAsText()
                    )
                }.getOrNull()
                val data = env?.data
                if (resp.status.isSuccess() && data != null) ApiResult.Success(data)
                else ApiResult.Failure(
                    code = env?.code ?: "error",
                    message = env?.message ?: "Something went wrong",
                    status = resp.status.value
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ApiResult.Failure(
                    "network",
                    "No connection"
                )
            }
        }

}
