package com.selvario.hr

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import api.ApiResult

internal class HrDocLinkFetcher(
    private val client: HttpClient,
    private val documentId: String,
) {
    suspend fun runRequest(scope: CoroutineScope): ApiResult<HrDocLink> {
        return try {
            val response = client.get("v1/app/hr/me/documents/$documentId/link")
            // Reading or parsing the body may fail; that is reported as a non-network error
            val envelope = runCatching {
                val json = hrJson
                json.decodeFromString(
                    HrEnvelope.serializer(HrDocLink.serializer()),
                    response.bodyAsText(),
                )
            }.getOrNull()
            val data = envelope?.data
            // Both checks are needed. An error status may still carry data, and a 2xx reply whose
            // body fails to decode yields null data.
            if (response.status.isSuccess() && data != null) {
                ApiResult.Success(data)
            } else {
                ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = response.status.value,
                )
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate rather than be turned into a connection failure by the
            // generic catch below.
            throw e
        } catch (e: Exception) {
            ApiResult.Failure("network", "No connection")
        }
    }
}
