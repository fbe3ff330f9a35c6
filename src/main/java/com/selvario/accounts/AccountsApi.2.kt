package com.selvario.accounts

import api.ApiResult
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/** HTTP calls for the accounts endpoints. */
class AccountsApi(private val httpClient: HttpClient) {

    suspend fun fetchClaim(
        claimId: String,
    ): ApiResult<AccClaim> = try {
        val resp = httpClient.get("v1/app/accounts/me/claims/$claimId")
        // A body that does not parse as the envelope becomes null instead of throwing, so a
        // non-JSON error page still yields a Failure with its HTTP status.
        val env = runCatching {
            JsonConfig.JSON.decodeFromString(
                AccEnvelope.serializer(AccClaim.serializer()), resp.bodyAsText()
            )
        }.getOrNull()
        // A 2xx response without data is still a Failure.
        if (resp.status.isSuccess() && env?.data != null) {
            ApiResult.Success(env.data)
        } else {
            ApiResult.Failure(env?.code ?: "error", env?.message ?: "Something went wrong", resp.status.value)
        }
    } catch (e: Exception) {
        // Coroutine cancellation must propagate; catching it here would turn a cancelled call into
        // a "network" failure.
        if (e is CancellationException) throw e
        ApiResult.Failure("network", "No connection")
    }

    suspend fun fetchBillLink(
        claimId: String,
        billIndex: Int,
    ): ApiResult<AccBillLink> = try {
        val resp = httpClient.get("v1/app/accounts/bills/$claimId/$billIndex/link")
        val env = runCatching {
            JsonConfig.JSON.decodeFromString(
                AccEnvelope.serializer(AccBillLink.serializer()), resp.bodyAsText()
            )
        }.getOrNull()
        if (resp.status.isSuccess() && env?.data != null) {
            ApiResult.Success(env.data)
        } else {
            ApiResult.Failure(env?.code ?: "error", env?.message ?: "Something went wrong", resp.status.value)
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        ApiResult.Failure("network", "No connection")
    }
}
