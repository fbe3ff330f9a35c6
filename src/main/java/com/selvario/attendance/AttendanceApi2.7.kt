package com.selvario.attendance

import dispatch.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import api.ApiResult

/**
 * Maps each call to an ApiResult; only cancellation escapes as an exception.
 */
class AttendanceApi2(
    private val apiClient: HttpClient,
) : AttendanceApi {

    /**
     * Unknown keys are ignored so extra response fields don't fail decoding, which would otherwise
     * turn a successful response into a Failure.
     */
    private val json: Json = Json { ignoreUnknownKeys = true }

    companion object {
        private const val ME_PATH = "v1/app/attendance/me"
        private const val MONTH_PATH = "v1/app/attendance/month"
    }

    override suspend fun fetchMyAttendance(): ApiResult<AttMe> = withContext(AppDispatchers.io()) {
        try {
            val response = apiClient.request(ME_PATH) { method = HttpMethod.Get }
            // A body that cannot be read or decoded leaves the envelope null.
            val envelope = runCatching {
                json.decodeFromString<AttEnvelope<AttMe>>(response.bodyAsText())
            }.getOrNull()

            // Success needs both a 2xx status and non-null data; a 2xx response without data
            // becomes a Failure carrying that status.
            if (response.status.isSuccess() && envelope?.data != null) {
                ApiResult.Success(envelope.data)
            } else {
                // The server's code and message are used when the body decodes, else generic
                // defaults.
                ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = response.status.value,
                )
            }
        } catch (e: Exception) {
            // Cancellation must propagate; anything else is reported as a connection failure.
            if (e is CancellationException) throw e
            // No HTTP status is passed here, since there may be no response.
            ApiResult.Failure("network", "No connection")
        }
    }

    override suspend fun fetchAttendanceMonth(
        month: String?,
    ): ApiResult<AttMonth> = withContext(AppDispatchers.io()) {
        try {
            val response = apiClient.request(MONTH_PATH) {
                // A null month sends no month parameter at all.
                if (month != null) parameter("month", month)
                method = HttpMethod.Get
            }
            // A body that cannot be read or decoded leaves the envelope null.
            val envelope = runCatching {
                json.decodeFromString<AttEnvelope<AttMonth>>(response.bodyAsText())
            }.getOrNull()

            if (response.status.isSuccess() && envelope?.data != null) {
                ApiResult.Success(envelope.data)
            } else {
                ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = response.status.value,
                )
            }
        } catch (e: Exception) {
            // Cancellation must propagate; anything else is reported as a connection failure.
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

}
