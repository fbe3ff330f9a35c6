package com.selvario.accounts

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import api.ApiResult

/** Accounts claims. */
internal class AccountsApi {

    /**
     * [bill] is the claim-bill photo; `bill` is an optional multipart part,
     * sent only when a photo is given.
     */
    suspend fun submitClaim(client: HttpClient, draft: AccDraft, bill: ByteArray?): ApiResult<AccAdded> =
        try {
            val res = client.post("v1/app/accounts/me/claims") {
                setBody(MultiPartFormDataContent(formData {
                    append("key", draft.key)
                    // Only amount and note are trimmed; key, day and headId go as given.
                    append("amount", draft.amount.trim())
                    append("day", draft.day)
                    append("headId", draft.headId)
                    append("note", draft.note.trim())
                    if (bill != null) {
                        // The part is always labelled JPEG named bill.jpg, whatever the bytes are.
                        append("bill", bill, Headers.build {
                            append(HttpHeaders.ContentType, "image/jpeg")
                            append(HttpHeaders.ContentDisposition, "filename=\"bill.jpg\"")
                        })
                    }
                }))
            }
            // An unparseable body becomes null rather than throwing, so an error page still yields
            // a Failure with the default code, message and HTTP status.
            val parsed = runCatching { JsonConfig.json.decodeFromString<AccEnvelope<AccAdded>>(res.bodyAsText()) }.getOrNull()
            // A 2xx reply without data is still a Failure.
            if (res.status.isSuccess() && parsed?.data != null) ApiResult.Success(parsed.data)
            else ApiResult.Failure(parsed?.code ?: "error", parsed?.message ?: "Something went wrong", res.status.value)
        } catch (e: Exception) {
            // Cancellation is rethrown so the calling coroutine still stops; otherwise the catch
            // below would turn it into a "network" failure.
            if (e is kotlinx.coroutines.CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }

    suspend fun fetchClaim(client: HttpClient, id: String): ApiResult<AccClaim> = try {
        val res = client.get("v1/app/accounts/approvals/$id")
        val parsed = runCatching { JsonConfig.json.decodeFromString<AccEnvelope<AccClaim>>(res.bodyAsText()) }.getOrNull()
        if (res.status.isSuccess() && parsed?.data != null) ApiResult.Success(parsed.data)
        else ApiResult.Failure(parsed?.code ?: "error", parsed?.message ?: "Something went wrong", res.status.value)
    } catch (e: Exception) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        ApiResult.Failure("network", "No connection")
    }
}
