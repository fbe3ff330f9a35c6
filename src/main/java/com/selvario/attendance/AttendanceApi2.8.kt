package com.selvario.attendance

import api.ApiResult
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import dispatch.ioDispatcher

/**
 * Attendance API. All endpoints return the {ok, data, meta} envelope.
 */
class AttendanceApi(
    private val apiClient: HttpClient,
) : AttendanceService {

    /**
     * Unknown fields are ignored, so extra keys in the response do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    companion object

    // ── Attendance requests ───────────────────────────────────────────────

    /**
     * Requests list for [scope], optionally filtered by [status]; at most 50
     * entries per page.
     */
    override suspend fun fetchAttRequests(
        scope: String,
        status: String?,
    ): ApiResult<AttRequestPage> = withContext(ioDispatcher()) {
        try {
            val response = apiClient.get("v1/app/attendance/requests") {
                parameter("scope", scope)
                // A null status sends no filter at all.
                status?.let { parameter("status", it) }
                parameter("limit", 50)
            }
            // A body that is not a valid envelope decodes to null here, so a server error page
            // becomes a Failure with the HTTP status, not "No connection".
            val envelope = runCatching {
                json.decodeFromString(AttEnvelope.serializer(AttRequestPage.serializer()), response.bodyAsText())
            }.getOrNull()
            val page = envelope?.data
            // Success needs both a 2xx status and non-null data; a 2xx with no data is still a
            // Failure.
            if (response.status.isSuccess() && page != null) {
                ApiResult.Success(page)
            } else {
                ApiResult.Failure(
                    envelope?.code ?: "error",
                    envelope?.message ?: "Something went wrong",
                    response.status.value,
                )
            }
        } catch (e: Exception) {
            // Rethrown so coroutine cancellation still propagates instead of being reported as a
            // "network" failure.
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    /** Submit an attendance-correction request. */
    override suspend fun submitCorrection(input: CorrectionInput): ApiResult<AttRequest> =
        withContext(ioDispatcher()) {
            try {
                val response = apiClient.post("v1/app/attendance/requests") {
                    setJsonBody(input)
                }
                val envelope = runCatching {
                    json.decodeFromString(AttEnvelope.serializer(AttRequest.serializer()), response.bodyAsText())
                }.getOrNull()
                val data = envelope?.data
                if (response.status.isSuccess() && data != null) {
                    ApiResult.Success(data)
                } else {
                    ApiResult.Failure(
                        envelope?.code ?: "error",
                        envelope?.message ?: "Something went wrong",
                        response.status.value,
                    )
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                ApiResult.Failure("network", "No connection")
            }
        }

}
