package com.selvario.accounts

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import api.ApiResult

internal class FetchAccountStatus(
    private val client: HttpClient,
) {
    /**
     * Never throws except on cancellation: HTTP errors, undecodable bodies and network exceptions
     * all come back as ApiResult.Failure.
     */
    suspend operator fun invoke(): ApiResult<AccStatus> = try {
        val response = client.get("v1/app/accounts/status")
        // An unreadable body leaves the envelope null; the status code still decides the outcome.
        val envelope = runCatching {
            JSON.decodeFromString(AccEnvelope.serializer(AccStatus.serializer()), response.bodyAsText())
        }.getOrNull()
        when {
            // A 2xx response without data is still a Failure, carrying the envelope's code and
            // message when present plus the HTTP status.
            response.status.isSuccess() && envelope?.data != null -> ApiResult.Success(envelope.data)
            else -> ApiResult.Failure(
                envelope?.code ?: "error",
                envelope?.message ?: "Something went wrong",
                response.status.value,
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as a network
        // failure.
        throw e
    } catch (_: Exception) {
        // No HTTP status is available here because the request itself threw.
        ApiResult.Failure("network", "No connection")
    }
}

internal class FetchClaimPage(
    private val client: HttpClient,
    private val page: Int,
) {
    suspend operator fun invoke(): ApiResult<AccClaimPage> = try {
        // Sent as a query parameter, e.g. page 2 gives v1/app/accounts/approvals?page=2.
        val response = client.get("v1/app/accounts/approvals") { parameter("page", page) }
        val envelope = runCatching {
            JSON.decodeFromString(AccEnvelope.serializer(AccClaimPage.serializer()), response.bodyAsText())
        }.getOrNull()
        when {
            response.status.isSuccess() && envelope?.data != null -> ApiResult.Success(envelope.data)
            else -> ApiResult.Failure(
                envelope?.code ?: "error",
                envelope?.message ?: "Something went wrong",
                response.status.value,
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        ApiResult.Failure("network", "No connection")
    }
}
