/*
 * Posts a staff approval for one manual payment and returns the raw response without checking its
 * status.
 */
package com.selvario.staff

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal suspend fun approveManualPaymentRequest(client: HttpClient, paymentId: String, body: StaffApproveBody): HttpResponse =
    client.post("v1/app/staff/admin/manual-payments/$paymentId/approve") {
        // Declaring JSON lets the client's content negotiation serialize the body object rather
        // than fail on it.
        contentType(ContentType.Application.Json)
        setBody(body)
    }
