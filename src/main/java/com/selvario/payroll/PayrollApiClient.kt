/*
 * Fetches payroll data over HTTP and turns each response into an ApiResult. Every method follows
 * the same path: switch to the IO dispatcher, send one GET or POST, try to decode the body as a
 * PayEnvelope around the expected type, then choose Success or Failure. Success needs both a 2xx
 * status and non-null data. Anything else becomes a Failure that carries the envelope's code and
 * message when they decoded, plus the HTTP status. Exceptions from sending become a "network"
 * Failure, except cancellation, which is rethrown.
 */
package com.selvario.payroll

import dispatch.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import api.ApiResult

/**
 * Keeps no state of its own besides the injected client, so its methods are independent and need
 * no particular call order.
 */
class PayrollApiClient(private val apiClient: HttpClient) : PayrollApi {

    /**
     * withContext runs the request, the body read and the decoding on the IO dispatcher, so
     * callers may invoke this from any dispatcher.
     */
    override suspend fun getStatus(): ApiResult<PayStatus> = withContext(AppDispatchers.io()) {
        try {
            val resp = apiClient.get("v1/app/payroll/status")
            // Reading or decoding the body may fail; the HTTP status is still reported then.
            val envelope = runCatching {
                // The serializer is built for PayEnvelope<PayStatus>. A body that fails to parse,
                // or whose shape doesn't match, leaves envelope null instead of throwing, so the
                // status check below still runs.
                payJson.decodeFromString(PayEnvelope.serializer(PayStatus.serializer()), resp.bodyAsText())
            }.getOrNull()
            val data = envelope?.data
            // Both conditions are required. For example, a 200 whose envelope has data = null
            // still fails with status 200. A 404 with an unreadable body gives Failure("error",
            // "Something went wrong", 404).
            if (resp.status.isSuccess() && data != null) ApiResult.Success(data)
            else ApiResult.Failure(
                code = envelope?.code ?: "error",
                message = envelope?.message ?: "Something went wrong",
                status = resp.status.value,
            )
        } catch (e: Exception) {
            // Cancellation must propagate. Turning it into a Failure would let a cancelled
            // coroutine carry on as if the request had merely failed.
            if (e is CancellationException) throw e
            // No status is set here, because no response was received, or it was lost before
            // the status could be read.
            ApiResult.Failure(code = "network", message = "No connection")
        }
    }

    override suspend fun getPaySlipPage(page: Int): ApiResult<PaySlipPage> =
        withContext(AppDispatchers.io()) {
            try {
                // The page Int is sent as a query parameter, so page 3 gives ?page=3. No range
                // check is done here, so zero or negative values reach the server unchanged.
                val resp = apiClient.get("v1/app/payroll/me/payslips") { parameter("page", page) }
                val envelope = runCatching {
                    payJson.decodeFromString(PayEnvelope.serializer(PaySlipPage.serializer()), resp.bodyAsText())
                }.getOrNull()
                val data = envelope?.data
                // A page is returned only when the server answers 2xx and the envelope holds data.
                // Otherwise the caller gets the server's code and message if they decoded.
                if (resp.status.isSuccess() && data != null) ApiResult.Success(data)
                else ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = resp.status.value,
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }

    override suspend fun getPaySlip(slipId: String): ApiResult<PaySlip> =
        withContext(AppDispatchers.io()) {
            try {
                // The slipId string goes into the path exactly as passed, so it must already be in
                // the form the server expects for a path segment.
                val resp = apiClient.get("v1/app/payroll/me/payslips/$slipId")
                // Decoding targets PaySlip here, not PaySlipPage, so a single slip and a page of
                // slips use different envelope types.
                val envelope = runCatching {
                    payJson.decodeFromString(PayEnvelope.serializer(PaySlip.serializer()), resp.bodyAsText())
                }.getOrNull()
                val data = envelope?.data
                if (resp.status.isSuccess() && data != null) ApiResult.Success(data)
                else ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = resp.status.value,
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }

    override suspend fun getPayLink(slipId: String): ApiResult<PayLink> =
        withContext(AppDispatchers.io()) {
            try {
                // POST with no request body. The slipId in the path is the only input.
                val resp = apiClient.post("v1/app/payroll/me/payslips/$slipId/link")
                val envelope = runCatching {
                    payJson.decodeFromString(PayEnvelope.serializer(PayLink.serializer()), resp.bodyAsText())
                }.getOrNull()
                val data = envelope?.data
                // A PayLink is returned only on 2xx with data. An error status from the link
                // endpoint keeps the server's code and message when the body decodes.
                if (resp.status.isSuccess() && data != null) ApiResult.Success(data)
                else ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = resp.status.value,
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }

    override suspend fun getIncentive(period: String?): ApiResult<PayIncentive> =
        withContext(AppDispatchers.io()) {
            try {
                val resp = apiClient.get("v1/app/payroll/me/incentive") {
                    // When period is null, the parameter is left out entirely rather than sent
                    // empty. Otherwise the string is passed through as it is.
                    if (period != null) parameter("period", period)
                }
                val envelope = runCatching {
                    payJson.decodeFromString(PayEnvelope.serializer(PayIncentive.serializer()), resp.bodyAsText())
                }.getOrNull()
                val data = envelope?.data
                if (resp.status.isSuccess() && data != null) ApiResult.Success(data)
                else ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = resp.status.value,
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }

    override suspend fun getTeaching(period: String?): ApiResult<PayTeaching> =
        withContext(AppDispatchers.io()) {
            try {
                val resp = apiClient.get("v1/app/payroll/me/teaching") {
                    // Same optional-period rule as getIncentive: null means no period query
                    // parameter at all.
                    if (period != null) parameter("period", period)
                }
                val envelope = runCatching {
                    payJson.decodeFromString(PayEnvelope.serializer(PayTeaching.serializer()), resp.bodyAsText())
                }.getOrNull()
                val data = envelope?.data
                if (resp.status.isSuccess() && data != null) ApiResult.Success(data)
                else ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = resp.status.value,
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }

    override suspend fun getAdvances(): ApiResult<PayAdvances> =
        withContext(AppDispatchers.io()) {
            try {
                // There is no path or query input, so this request is the same on every call.
                val resp = apiClient.get("v1/app/payroll/me/advances")
                val envelope = runCatching {
                    payJson.decodeFromString(PayEnvelope.serializer(PayAdvances.serializer()), resp.bodyAsText())
                }.getOrNull()
                val data = envelope?.data
                if (resp.status.isSuccess() && data != null) ApiResult.Success(data)
                else ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = resp.status.value,
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // As in every method here, this network Failure sets no status, which separates it
                // from a Failure built from an actual server response.
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }
}
