package com.selvario.attendance

import dispatch.ioDispatcher
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import api.ApiResult

class AttendanceApi2(
    private val apiClient: HttpClient,
) : AttendanceApi {

    /**
     * Unknown fields in the response are ignored, so extra server fields don't break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    companion object

    override suspend fun fetchRollPage(sessionId: String, page: Int): ApiResult<RollPage> =
        withContext(ioDispatcher()) {
            val resp = try {
                apiClient.get("v1/app/attendance/class/teach/sessions/$sessionId/roll") {
                    parameter("page", page)
                    // The server is asked for at most 200 entries per page.
                    parameter("limit", 200)
                }
            } catch (ce: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being reported as a
                // "network" failure.
                throw ce
            } catch (_: Exception) {
                return@withContext ApiResult.Failure(code = "network", message = "No connection")
            }
            // A body that fails to decode becomes null rather than throwing, so it falls through
            // to the generic failure below.
            val env = runCatching {
                json.decodeFromString(
                    AttEnvelope.serializer(RollPage.serializer()),
                    resp.bodyAsText()
                )
            }.getOrNull()
            // A 2xx with null data also counts as failure. When an error body decodes, its own
            // code and message are kept.
            if (!resp.status.isSuccess() || env?.data == null) {
                return@withContext ApiResult.Failure(
                    code = env?.code ?: "error",
                    message = env?.message ?: "Something went wrong",
                    http = resp.status.value,
                )
            }
            ApiResult.Success(env.data)
        }

    override suspend fun markAttendance(
        sessionId: String, marks: List<MarkInput>, mode: String
    ): ApiResult<MarkAnswer> = withContext(ioDispatcher()) {
        val resp = try {
            apiClient.post {
                method = HttpMethod.Post
                url("v1/app/attendance/class/teach/sessions/$sessionId/marks")
                jsonBody(MarkBody(marks, mode))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            return@withContext ApiResult.Failure(code = "network", message = "No connection")
        }
        val env = runCatching {
            json.decodeFromString(
                AttEnvelope.serializer(MarkAnswer.serializer()),
                resp.bodyAsText()
            )
        }.getOrNull()
        if (!resp.status.isSuccess() || env?.data == null) {
            return@withContext ApiResult.Failure(
                code = env?.code ?: "error",
                message = env?.message ?: "Something went wrong",
                http = resp.status.value,
            )
        }
        ApiResult.Success(env.data)
    }

}
