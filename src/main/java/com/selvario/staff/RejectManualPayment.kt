/*
 * Posts a staff rejection with a reason for one manual payment and returns the unchecked response.
 */
package com.selvario.staff

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal suspend fun rejectManualPaymentRequest(client: HttpClient, paymentId: String, reason: String): HttpResponse =
    client.post("v1/app/staff/admin/manual-payments/$paymentId/reject") {
        contentType(ContentType.Application.Json)
        // The plain reason string is wrapped here, so callers never build the reject body
        // themselves.
        setBody(StaffRejectBody(reason))
    }
