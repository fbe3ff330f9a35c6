package com.selvario.attendance

import dispatch.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import api.ApiResult

class AttendanceApi2(private val apiClient: HttpClient) : AttendanceApi {

    /**
     * Unknown response fields are ignored and absent nullable fields decode as null, so extra or
     * missing keys do not break parsing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
        encodeDefaults = true
    }

    override suspend fun submitLeaveDetail(requestId: String, approve: Boolean, note: String): ApiResult<LeaveRequest> = withContext(AppDispatchers.io()) {
        try {
            val r = apiClient.post("v1/app/attendance/leave/requests/$requestId/decide") {
                setJsonBody(DecideBody(if (approve) "approve" else "reject", note))
            }
            // An unreadable or malformed body is treated as a missing envelope.
            val env = runCatching { json.decodeFromString<AttEnvelope<LeaveRequest>>(r.bodyAsText()) }.getOrNull()
            // Success needs both a 2xx status and non-null data; a 2xx without data still becomes
            // a Failure carrying the HTTP status.
            if (r.status.isSuccess() && env?.data != null) ApiResult.Success(env.data)
            else ApiResult.Failure(env?.code ?: "error", env?.message ?: "Something went wrong", r.status.value)
        } catch (e: Exception) {
            // Cancellation is rethrown so coroutine cancellation propagates instead of being
            // reported as a lost connection.
            if (e is CancellationException) throw e
            // Other exceptions carry no HTTP status.
            ApiResult.Failure("network", "No connection")
        }
    }

    override suspend fun fetchLeaveRequest(requestId: String): ApiResult<LeaveRequest> = withContext(AppDispatchers.io()) {
        try {
            val r = apiClient.post("v1/app/attendance/leave/requests/$requestId/cancel")
            // An unreadable or malformed body is treated as a missing envelope.
            val env = runCatching { json.decodeFromString<AttEnvelope<LeaveRequest>>(r.bodyAsText()) }.getOrNull()
            if (r.status.isSuccess() && env?.data != null) ApiResult.Success(env.data)
            else ApiResult.Failure(env?.code ?: "error", env?.message ?: "Something went wrong", r.status.value)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    companion object
}
