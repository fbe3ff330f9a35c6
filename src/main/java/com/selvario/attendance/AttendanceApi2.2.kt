package com.selvario.attendance

import dispatch.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import api.ApiResult

class AttendanceApi2(
    private val apiClient: HttpClient,
) : AttendanceApi {

    /**
     * Server fields not declared in the model are skipped rather than failing the decode.
     */
    private val json: Json = Json { ignoreUnknownKeys = true }

    // ─── Classes ──────────────────────────────────────────────────────────────

    override suspend fun fetchMyClasses(from: String?, to: String?): ApiResult<MyClasses> =
        withContext(AppDispatchers.io()) {
            try {
                val response = apiClient.get {
                    url("v1/app/attendance/class/mine")
                    // Null bounds are left out of the query entirely.
                    from?.let { parameter("from", it) }
                    to?.let { parameter("to", it) }
                }
                // A body that is not a valid envelope, such as an HTML error page, decodes to null
                // instead of throwing, so the HTTP status still reaches the Failure.
                val envelope = runCatching {
                    json.decodeFromString(
                        AttEnvelope.serializer(MyClasses.serializer()),
                        response.bodyAsText(),
                    )
                }.getOrNull()
                // A 2xx response whose envelope has no data is still a Failure.
                if (response.status.isSuccess() && envelope?.data != null) {
                    ApiResult.Success(envelope.data)
                } else {
                    ApiResult.Failure(envelope?.code ?: "error", envelope?.message ?: "Something went wrong", response.status.value)
                }
            } catch (e: Exception) {
                // Cancellation must propagate so the caller's coroutine actually stops; without
                // this rethrow it would be reported as a "network" failure.
                if (e is kotlinx.coroutines.CancellationException) throw e
                ApiResult.Failure("network", "No connection")
            }
        }

    override suspend fun submitClassCode(code: String): ApiResult<CodeAnswer> =
        withContext(AppDispatchers.io()) {
            try {
                val response = apiClient.post {
                    url("v1/app/attendance/class/code")
                    setBody(this, CodeBody(code = code))
                }
                val envelope = runCatching {
                    json.decodeFromString(
                        AttEnvelope.serializer(CodeAnswer.serializer()),
                        response.bodyAsText(),
                    )
                }.getOrNull()
                if (response.status.isSuccess() && envelope?.data != null) {
                    ApiResult.Success(envelope.data)
                } else {
                    ApiResult.Failure(envelope?.code ?: "error", envelope?.message ?: "Something went wrong", response.status.value)
                }
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                ApiResult.Failure("network", "No connection")
            }
        }

    companion object
}
