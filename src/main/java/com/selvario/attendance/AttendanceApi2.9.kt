package com.selvario.attendance

import dispatch.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import api.ApiResult

class AttendanceApi2(
    private val apiClient: HttpClient,
) : AttendanceApi {

    private val json = Json {
        // Unknown response fields are skipped. Null properties are left out when encoding, and
        // absent nullable ones decode as null.
        ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true
    }

    companion object {
        private const val REQUESTS = "v1/app/attendance/requests"
    }

    override suspend fun submitAttRequest(
        requestId: String,
        approve: Boolean,
        decisionComment: String?
    ): ApiResult<AttRequest> =
        withContext(AppDispatchers.io()) {
            try {
                val response = apiClient.post("$REQUESTS/$requestId/decide") {
                    configureBody(
                        this,
                        DecideBody(
                            action = if (approve) "approve" else "reject",
                            decisionComment = decisionComment,
                        )
                    )
                }
                // A body that cannot be read or parsed falls back to the generic error below.
                val envelope = runCatching {
                    val bodyText = response.bodyAsText()
                    json.decodeFromString(
                        AttEnvelope.serializer(AttRequest.serializer()),
                        bodyText
                    )
                }.getOrNull()
                // Success needs both a 2xx status and a non-null data field. A 2xx reply without
                // data still becomes a Failure carrying that status.
                if (response.status.isSuccess() && envelope?.data != null) {
                    ApiResult.Success(envelope.data)
                } else {
                    // Each of the server's code and message is used when present and falls back to
                    // its own generic text otherwise.
                    ApiResult.Failure(
                        code = envelope?.code ?: "error",
                        message = envelope?.message ?: "Something went wrong",
                        status = response.status.value,
                    )
                }
            } catch (ce: CancellationException) {
                // Rethrown before the generic catch so coroutine cancellation keeps propagating
                // instead of turning into a "No connection" failure.
                throw ce
            } catch (e: Exception) {
                // Any exception while sending or receiving ends here, so this Failure carries no
                // HTTP status.
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }

    override suspend fun fetchAttRequest(requestId: String): ApiResult<AttRequest> =
        withContext(AppDispatchers.io()) {
            try {
                val response = apiClient.post("$REQUESTS/$requestId/cancel")
                val envelope = runCatching {
                    val bodyText = response.bodyAsText()
                    json.decodeFromString(
                        AttEnvelope.serializer(AttRequest.serializer()),
                        bodyText
                    )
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
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }
}
