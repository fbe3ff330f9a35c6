/*
 * Requests one page of the accounts/me/claims endpoint and turns the reply into an ApiResult,
 * reading the decoded envelope's data, code and message.
 */
package com.selvario.accounts

import io.ktor.client.HttpClient
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import api.ApiResult

internal suspend fun fetchClaimPage(
    client: HttpClient,
    page: Int
): ApiResult<AccClaimPage> = try {
    val response = client.prepareGet("v1/app/accounts/me/claims") {
        // The page number goes into the query string as given, with no range check here.
        parameter("page", page)
    }.execute()

    // Reading or parsing the body may fail; the status code is still reported then
    val envelope = runCatching {
        val json = JsonConfig.json
        val text = response.bodyAsText()
        json.decodeFromString(
            AccEnvelope.serializer(AccClaimPage.serializer()),
            text
        )
    }.getOrNull()

    val data = envelope?.data
    // Success needs a 2xx status and a non-null data field; a 2xx reply with an unparsable body or
    // no data becomes a Failure carrying that status.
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
    // Cancellation is rethrown so the coroutine stops rather than being reported as a network
    // failure.
    throw e
} catch (e: Exception) {
    // Any other exception lands here with no status passed.
    ApiResult.Failure(code = "network", message = "No connection")
}
