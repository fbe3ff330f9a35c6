/*
 * Fetches the account heads and maps the reply to an ApiResult, the same way the claim page fetch
 * does.
 */
package com.selvario.accounts

import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import api.ApiResult

internal suspend fun fetchHeads(client: HttpClient): ApiResult<AccHeads> = try {
    val response = client.prepareGet("v1/app/accounts/heads").execute()

    // Reading or parsing the body may fail; the status code is still reported then
    val envelope = runCatching {
        val json = JsonConfig.json
        val text = response.bodyAsText()
        json.decodeFromString(
            AccEnvelope.serializer(AccHeads.serializer()),
            text
        )
    }.getOrNull()

    val data = envelope?.data
    // A 404 with a readable envelope keeps the server's code and message, while a garbled body
    // falls back to "error" with the 404 status.
    if (response.status.isSuccess() && data != null) {
        ApiResult.Success(data)
    } else {
        ApiResult.Failure(
            code = envelope?.code ?: "error",
            message = envelope?.message ?: "Something went wrong",
            status = response.status.value
        )
    }
} catch (e: CancellationException) {
    // Rethrown so that coroutine cancellation propagates instead of turning into a Failure.
    throw e
} catch (e: Exception) {
    // Failures thrown while executing the request report "network" without an HTTP status.
    ApiResult.Failure(code = "network", message = "No connection")
}
