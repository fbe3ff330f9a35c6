package com.selvario.hr

import api.ApiResult
import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString

import java.util.concurrent.CancellationException

/**
 * DELETEs one of the current user's HR documents. Failures are mapped the same way as in
 * [getHrMe].
 */
suspend fun HttpClient.deleteHrDocument(documentId: String): ApiResult<HrRemoved> {
    return try {
        val response: HttpResponse =
            request("v1/app/hr/me/documents/$documentId"){
                method = HttpMethod.Delete
            }
        // An unreadable or undecodable body gives null here instead of an exception, keeping the
        // HTTP status in the failure below.
        val env = runCatching {
            val json = JsonConfig.json
            val text = response.bodyAsText()
            json.decodeFromString<HrEnvelope<HrRemoved>>(text)
        }.getOrNull()
        val data = env?.data
        // Success needs both a 2xx status and a decoded data field.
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
        // Cancellation must reach the caller rather than turn into a "network" failure.
        if (e is CancellationException) throw e
        ApiResult.Failure(code = "network", message = "No connection")
    }
}
