package com.selvario.hr

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import api.ApiResult

internal class HrChangeSubmitter(
    private val client: HttpClient,
    private val change: HrChange,
) {
    suspend fun runRequest(scope: CoroutineScope): ApiResult<HrChangeAnswer> {
        return try {
            val response = client.post("v1/app/hr/me/change") {
                contentType(ContentType.Application.Json)
                setBody(change)
            }
            // Reading or parsing the body may fail; that is reported as a non-network error
            val envelope = runCatching {
                val json = hrJson
                json.decodeFromString(
                    HrEnvelope.serializer(HrChangeAnswer.serializer()),
                    response.bodyAsText(),
                )
            }.getOrNull()
            val data = envelope?.data
            // Success needs both a 2xx status and decoded data, so a 2xx reply with an unreadable
            // body still fails with code "error" and the real status.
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
            // Rethrown so coroutine cancellation propagates instead of being reported as a network
            // failure by the catch below.
            throw e
        } catch (e: Exception) {
            // Parse failures never reach here because runCatching absorbs them.
            ApiResult.Failure("network", "No connection")
        }
    }
}
