package com.selvario.accounts

import dispatch.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import api.ApiResult

class AccountsApiClient(private val client: HttpClient) : AccountsApi {

    override suspend fun fetchStatus(): ApiResult<AccStatus> =
        withContext(AppDispatchers.io()) { client.safeCall { it.get("v1/app/accounts/status").body() } }

    override suspend fun fetchHeads(): ApiResult<AccHeads> =
        withContext(AppDispatchers.io()) { client.safeCall { it.get("v1/app/accounts/heads").body() } }

    override suspend fun fetchClaimPage(page: Int): ApiResult<AccClaimPage> =
        withContext(AppDispatchers.io()) {
            client.safeCall { it.get("v1/app/accounts/claims") { parameter("page", page) }.body() }
        }

    override suspend fun fetchClaim(
        claimId: String,
    ): ApiResult<AccClaim> = try {
        val resp = client.get("v1/app/accounts/me/claims/$claimId")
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

    override suspend fun submitClaim(draft: AccDraft, bytes: ByteArray?): ApiResult<AccAdded> =
        withContext(AppDispatchers.io()) {
            client.safeCall {
                it.submitFormWithBinaryData(
                    formData = formData {
                        append("head_id", draft.headId)
                        append("amount", draft.amount)
                        append("spent_on", draft.spentOn)
                        append("note", draft.note)
                        // The bill part is sent only when bytes are given; without a file name it
                        // goes as "bill.jpg", but its content type always comes from the draft.
                        if (bytes != null) append("bill", bytes, Headers.build {
                            append(HttpHeaders.ContentDisposition,
                                "filename=\"${draft.billFileName ?: "bill.jpg"}\"")
                            append(HttpHeaders.ContentType, draft.billMimeType)
                        })
                    },
                ) { url("v1/app/accounts/claims") }.body()
            }
        }

    /** Approver side: claims awaiting a decision. */
    override suspend fun fetchApprovalPage(page: Int): ApiResult<AccClaimPage> =
        withContext(AppDispatchers.io()) {
            client.safeCall {
                it.get("v1/app/accounts/approvals") { parameter("page", page) }.body()
            }
        }

    /** One incoming claim. */
    override suspend fun fetchApproval(id: String): ApiResult<AccClaim> =
        withContext(AppDispatchers.io()) {
            client.safeCall { it.get("v1/app/accounts/approvals/$id").body() }
        }

    /** Approve (action = "approve") or reject (action = "reject") an incoming claim. */
    override suspend fun actOnApproval(id: String, approve: Boolean, comment: String): ApiResult<AccClaim> =
        withContext(AppDispatchers.io()) {
            try {
                val response = client.post("v1/app/accounts/approvals/$id/act") {
                    contentType(ContentType.Application.Json)
                    // The flag maps to the action strings "approve" and "reject".
                    setBody(AccActBody(if (approve) "approve" else "reject", comment))
                }
                // The body is decoded whatever the status, so an error response can still supply
                // its code and message; a body that is not this envelope becomes null instead of
                // throwing.
                val env = runCatching { JsonConfig.JSON.decodeFromString<AccEnvelope<AccClaim>>(response.bodyAsText()) }.getOrNull()
                // Success needs both a 2xx status and non-null data; a 2xx reply without data is
                // reported as a Failure carrying the HTTP status.
                if (response.status.isSuccess() && env?.data != null) ApiResult.Success(env.data)
                else ApiResult.Failure(env?.code ?: "error", env?.message ?: "Something went wrong", response.status.value)
            } catch (e: Exception) {
                // The broad catch also traps coroutine cancellation, which must be rethrown rather
                // than reported as a lost connection.
                if (e is CancellationException) throw e
                // No status value is passed here, since no response was received.
                ApiResult.Failure("network", "No connection")
            }
        }

    override suspend fun fetchBillLink(
        claimId: String,
        billIndex: Int,
    ): ApiResult<AccBillLink> = try {
        val resp = client.get("v1/app/accounts/bills/$claimId/$billIndex/link")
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

/**
 * Runs [block] and reads its reply as an [AccEnvelope] of [T]: a 2xx reply with data is a Success,
 * anything else a Failure with the envelope's code and message and the HTTP status. Cancellation is
 * rethrown; any other exception is a "network" failure.
 */
internal suspend inline fun <reified T> HttpClient.safeCall(block: (HttpClient) -> HttpResponse): ApiResult<T> = try {
    val response = block(this)
    val env = runCatching { JsonConfig.JSON.decodeFromString<AccEnvelope<T>>(response.bodyAsText()) }.getOrNull()
    if (response.status.isSuccess() && env?.data != null) ApiResult.Success(env.data)
    else ApiResult.Failure(env?.code ?: "error", env?.message ?: "Something went wrong", response.status.value)
} catch (e: Exception) {
    if (e is CancellationException) throw e
    ApiResult.Failure("network", "No connection")
}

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
