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

class AccountsApi(private val client: HttpClient) : AccRepository {

    companion object

    override suspend fun status(): ApiResult<AccStatus> =
        withContext(AppDispatchers.io()) { client.safeCall { it.get("v1/app/accounts/status").body() } }

    override suspend fun heads(): ApiResult<AccHeads> =
        withContext(AppDispatchers.io()) { client.safeCall { it.get("v1/app/accounts/heads").body() } }

    override suspend fun list(page: Int): ApiResult<AccClaimPage> =
        withContext(AppDispatchers.io()) {
            client.safeCall { it.get("v1/app/accounts/claims") { parameter("page", page) }.body() }
        }

    override suspend fun get(id: String): ApiResult<AccClaim> =
        withContext(AppDispatchers.io()) {
            client.safeCall { it.get("v1/app/accounts/claims/$id").body() }
        }

    override suspend fun submit(draft: AccDraft, bytes: ByteArray?): ApiResult<AccAdded> =
        withContext(AppDispatchers.io()) {
            client.safeCall {
                it.submitFormWithBinaryData(
                    formData = formData {
                        append("head_id", draft.headId)
                        append("amount", draft.amount)
                        append("spent_on", draft.spentOn)
                        // A null note leaves the field out instead of sending it empty.
                        draft.note?.let { n -> append("note", n) }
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
    override suspend fun listApprovals(page: Int): ApiResult<AccClaimPage> =
        withContext(AppDispatchers.io()) {
            client.safeCall {
                it.get("v1/app/accounts/approvals") { parameter("page", page) }.body()
            }
        }

    /** One incoming claim. */
    override suspend fun approvalGet(id: String): ApiResult<AccClaim> =
        withContext(AppDispatchers.io()) {
            client.safeCall { it.get("v1/app/accounts/approvals/$id").body() }
        }

    /** Approve (action = "approve") or reject (action = "reject") an incoming claim. */
    override suspend fun approvalAct(id: String, approve: Boolean, comment: String?): ApiResult<AccClaim> =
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

    /** Link to an attached bill. */
    override suspend fun billLink(claimId: String, index: Int): ApiResult<AccBillLink> =
        withContext(AppDispatchers.io()) {
            client.safeCall {
                it.get("v1/app/accounts/claims/$claimId/bill/$index/link").body()
            }
        }
}
