package com.selvario.hr

import api.ApiResult
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString

import java.util.concurrent.CancellationException

/**
 * GETs the current user's HR record. A body that can't be read or decoded gives a failure carrying
 * the HTTP status; an exception from the request itself gives a "network" failure.
 */
suspend fun HttpClient.getHrMe(): ApiResult<HrMe> {
    return try {
        val response: HttpResponse =
            get("v1/app/hr/me"){
                method = HttpMethod.Get
            }
        // Decoding failures become null rather than throwing, so a non-JSON error body still gives
        // a Failure carrying the real HTTP status.
        val env = runCatching {
            val json = JsonConfig.json
            val text = response.bodyAsText()
            json.decodeFromString<HrEnvelope<HrMe>>(text)
        }.getOrNull()
        val data = env?.data
        // A 2xx response without data is still a failure.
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
        // Rethrown so coroutine cancellation propagates instead of being reported as "No
        // connection".
        if (e is CancellationException) throw e
        ApiResult.Failure(code = "network", message = "No connection")
    }
}
