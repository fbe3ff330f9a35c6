package com.selvario.attendance

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class AttendanceApi2(private val apiClient: HttpClient) : AttendanceApi {

    // Shared JSON instance used to decode every attendance response.
    private val json = Json {
        // Extra fields sent by the server are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        // A null or unknown enum value for a field that has a default falls back to that default.
        coerceInputValues = true
    }

    override suspend fun fetchBatches(kind: String, query: String): ApiResult<BatchList> =
        withContext(AppDispatchers.io()) {
            try {
                val response = apiClient.get("v1/app/attendance/class/teach/pick") {
                    parameter("kind", kind)
                    parameter("q", query)
                }
                // Reading or decoding the body may fail; either way the envelope is treated as absent.
                val env = runCatching {
                    val raw = response.bodyAsText()
                    json.decodeFromString<AttEnvelope<BatchList>>(raw)
                }.getOrNull()
                val data = env?.data
                // Success needs both a 2xx status and a non-null data field. A 2xx with an empty
                // or undecodable body becomes a Failure with code "error" and the real status.
                if (response.status.isSuccess() && data != null) {
                    ApiResult.Success(data)
                } else {
                    ApiResult.Failure(
                        code = env?.code ?: "error",
                        message = env?.message ?: "Something went wrong",
                        status = response.status.value,
                    )
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the calling coroutine actually stops. Otherwise it
                // would be reported as a "network" failure and work would carry on.
                if (e is CancellationException) throw e
                // Only reached when no response was read, so no httpStatus is given.
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }

    override suspend fun createClass(request: NewClass): ApiResult<ClassSession> =
        withContext(AppDispatchers.io()) {
            try {
                val response = apiClient.post("v1/app/attendance/class/teach/sessions") {
                    configureBody(this, request)
                }
                // Reading or decoding the body may fail; either way the envelope is treated as absent.
                val env = runCatching {
                    val raw = response.bodyAsText()
                    json.decodeFromString<AttEnvelope<ClassSession>>(raw)
                }.getOrNull()
                val data = env?.data
                if (response.status.isSuccess() && data != null) {
                    ApiResult.Success(data)
                } else {
                    ApiResult.Failure(
                        code = env?.code ?: "error",
                        message = env?.message ?: "Something went wrong",
                        status = response.status.value,
                    )
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }
}
