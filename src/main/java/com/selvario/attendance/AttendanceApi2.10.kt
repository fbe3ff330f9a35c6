package com.selvario.attendance

import dispatch.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import api.ApiResult

class AttendanceApi2(
    private val apiClient: HttpClient,
) : AttendanceApi {
    /**
     * Unknown response fields are skipped, so extra server fields do not turn a reply into a
     * failure.
     */
    private val json: Json = Json { ignoreUnknownKeys = true }

    override suspend fun fetchLeaveTypes(): ApiResult<LeaveTypes> = withContext(AppDispatchers.io()) {
        try {
            val r = apiClient.request("v1/app/attendance/leave/types") {
                method = HttpMethod.Get
            }
            // A body that cannot be read or parsed falls through to the error result below.
            val parsed = try {
                val bodyText = r.bodyAsText()
                json.decodeFromString(
                    AttEnvelope.serializer(LeaveTypes.serializer()),
                    bodyText,
                )
            } catch (_: Throwable) {
                null
            }
            // Success needs both a 2xx status and non-null data; a 2xx with an unparsable body or
            // null data still yields a Failure carrying the HTTP status.
            if (r.status.isSuccess() && parsed?.data != null) {
                ApiResult.Success(parsed.data)
            } else ApiResult.Failure(
                parsed?.code ?: "error",
                parsed?.message ?: "Something went wrong",
                r.status.value,
            )
        } catch (e: CancellationException) {
            // Cancellation must reach the caller; this catch sits before the Exception one because
            // CancellationException is itself an Exception and would otherwise become a "network"
            // failure.
            throw e
        } catch (_: Exception) {
            // Errors thrown by the request itself carry no HTTP status.
            ApiResult.Failure("network", "No connection")
        }
    }

    override suspend fun fetchLeaveBalances(): ApiResult<LeaveBalances> = withContext(AppDispatchers.io()) {
        try {
            val r = apiClient.request("v1/app/attendance/leave/balances") {
                method = HttpMethod.Get
            }
            // A body that cannot be read or parsed falls through to the error result below.
            val parsed = try {
                val bodyText = r.bodyAsText()
                json.decodeFromString(
                    AttEnvelope.serializer(LeaveBalances.serializer()),
                    bodyText,
                )
            } catch (_: Throwable) {
                null
            }
            if (r.status.isSuccess() && parsed?.data != null) {
                ApiResult.Success(parsed.data)
            } else ApiResult.Failure(
                parsed?.code ?: "error",
                parsed?.message ?: "Something went wrong",
                r.status.value,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            ApiResult.Failure("network", "No connection")
        }
    }

    companion object
}
