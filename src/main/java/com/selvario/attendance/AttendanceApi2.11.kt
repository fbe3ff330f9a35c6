package com.selvario.attendance

import api.ApiResult
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import dispatch.ioDispatcher
import java.util.concurrent.CancellationException

class AttendanceApi2(private val apiClient: HttpClient) : AttendanceApi {
    private val json: Json

    companion object

    // GET v1/app/attendance/leave/requests, at most 50 entries; status is only sent when given.
    override suspend fun fetchLeavePage(
        scope: String,
        status: String?,
    ): ApiResult<LeavePage> = withContext(ioDispatcher()) {
        val response = try {
            apiClient.get("v1/app/attendance/leave/requests") {
                parameter("scope", scope)
                if (status != null) parameter("status", status)
                parameter("limit", 50)
            }
        } catch (e: Exception) {
            // Cancellation must propagate. Otherwise a cancelled caller would get a "network"
            // Failure back instead of the cancellation.
            if (e is CancellationException) throw e
            return@withContext ApiResult.Failure("network", "No connection")
        }
        // A body that is not valid JSON or not an envelope gives null instead of throwing.
        // Non-JSON error pages then still produce a Failure with the defaults below.
        val envelope = runCatching {
            json.decodeFromString(AttEnvelope.serializer(LeavePage.serializer()), response.bodyAsText())
        }.getOrNull()
        val page = envelope?.data
        // A 2xx response without data is still a Failure. The HTTP status is kept even when the
        // envelope could not be read.
        if (response.status.isSuccess() && page != null) ApiResult.Success(page)
        else ApiResult.Failure(
            envelope?.code ?: "error",
            envelope?.message ?: "Something went wrong",
            response.status.value,
        )
    }

    // POST v1/app/attendance/leave/requests with the input as the request body.
    override suspend fun submitLeaveRequest(input: LeaveInput): ApiResult<LeaveRequest> = withContext(ioDispatcher()) {
        val response = try {
            apiClient.post("v1/app/attendance/leave/requests") {
                configureBody(this, input)
            }
        } catch (e: Exception) {
            // Same rule as in fetchLeavePage: cancellation is rethrown, not reported as a Failure.
            if (e is CancellationException) throw e
            return@withContext ApiResult.Failure("network", "No connection")
        }
        val envelope = runCatching {
            json.decodeFromString(AttEnvelope.serializer(LeaveRequest.serializer()), response.bodyAsText())
        }.getOrNull()
        val request = envelope?.data
        if (response.status.isSuccess() && request != null) ApiResult.Success(request)
        else ApiResult.Failure(
            envelope?.code ?: "error",
            envelope?.message ?: "Something went wrong",
            response.status.value,
        )
    }

}
