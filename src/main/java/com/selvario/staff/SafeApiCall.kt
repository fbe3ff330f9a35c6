/*
 * Runs one staff request through the repository's client and maps its outcome to an ApiResult: a
 * success status gives Success, any other status gives a Failure built from the error envelope,
 * and a thrown exception gives a network Failure.
 */
package com.selvario.staff

import api.ApiResult
import io.ktor.client.HttpClient
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonElement

internal suspend fun CoroutineScope.runSafely(
    repository: StaffRepository,
    block: suspend (HttpClient) -> HttpResponse,
): ApiResult<Unit> =
    try {
        val response = block(repository.httpClient)
        if (response.status.isSuccess()) {
            ApiResult.Success(Unit)
        } else {
            // An unreadable or unparsable error body falls back to the generic error values
            val envelope = runCatching {
                repository.json.decodeFromString<StaffEnvelope<JsonElement>>(response.bodyAsText())
            }.getOrNull()
            // For example, a 404 whose body fails to decode gives Failure("error", "Something went
            // wrong", 404).
            ApiResult.Failure(envelope?.code ?: "error", envelope?.message ?: "Something went wrong", response.status.value)
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation still stops the coroutine instead of being caught below as a
        // network failure.
        throw e
    } catch (e: Exception) {
        ApiResult.Failure("network", "No connection")
    }
