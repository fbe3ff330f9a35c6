/*
 * Wraps four GET endpoints behind CalendarApi, turning each HTTP exchange into an ApiResult. Each
 * method runs on ioDispatcher(), decodes the body with hrJson as an HrEnvelope around the expected
 * payload, and returns Success only when decoding worked, the status is 2xx and data is present.
 * Otherwise it returns a Failure from the envelope's code and message, or fixed fallbacks, plus
 * the HTTP status. The methods share only the injected HttpClient.
 */
package com.selvario.hr

import dispatch.ioDispatcher
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import api.ApiResult

class CalendarApiClient(private val apiClient: HttpClient) : CalendarApi {

    override suspend fun fetchCalConfig(): ApiResult<CalConfig> = withContext(ioDispatcher()) {
        try {
            val resp: HttpResponse = apiClient.get("v1/app/calendar/config")
            // A body that fails to decode becomes null instead of throwing, so a non-JSON error
            // page still yields a Failure with the real status instead of the "network" fallback.
            val env = runCatching { hrJson.decodeFromString<HrEnvelope<CalConfig>>(resp.bodyAsText()) }.getOrNull()
            when {
                // A 2xx response with null data, or an error status whose envelope has data, is
                // still a Failure; for example, a 404 with code "not_found" and no message gives
                // Failure("not_found", "Something went wrong", 404).
                env != null && resp.status.isSuccess() && env.data != null ->
                    ApiResult.Success(env.data)
                else -> ApiResult.Failure(
                    code = env?.code ?: "error",
                    message = env?.message ?: "Something went wrong",
                    status = resp.status.value,
                )
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled caller stops instead of receiving a
            // "network" Failure, which carries no HTTP status.
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    override suspend fun fetchCalToday(): ApiResult<CalToday> = withContext(ioDispatcher()) {
        try {
            val resp: HttpResponse = apiClient.get("v1/app/calendar/today")
            val env = runCatching { hrJson.decodeFromString<HrEnvelope<CalToday>>(resp.bodyAsText()) }.getOrNull()
            when {
                env != null && resp.status.isSuccess() && env.data != null ->
                    ApiResult.Success(env.data)
                else -> ApiResult.Failure(
                    code = env?.code ?: "error",
                    message = env?.message ?: "Something went wrong",
                    status = resp.status.value,
                )
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    override suspend fun fetchAgenda(from: String?, to: String?): ApiResult<Agenda> = withContext(ioDispatcher()) {
        try {
            val resp: HttpResponse = apiClient.get("v1/app/calendar/agenda") {
                // A null bound is left out of the query string rather than sent empty.
                from?.let { parameter("from", it) }
                to?.let { parameter("to", it) }
            }
            val env = runCatching { hrJson.decodeFromString<HrEnvelope<Agenda>>(resp.bodyAsText()) }.getOrNull()
            when {
                env != null && resp.status.isSuccess() && env.data != null ->
                    ApiResult.Success(env.data)
                else -> ApiResult.Failure(
                    code = env?.code ?: "error",
                    message = env?.message ?: "Something went wrong",
                    status = resp.status.value,
                )
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    override suspend fun fetchPlanView(planId: String): ApiResult<PlanView> = withContext(ioDispatcher()) {
        try {
            // planId is used as the last path segment as given, so "p1" requests
            // v1/app/calendar/plans/p1.
            val resp: HttpResponse = apiClient.get("v1/app/calendar/plans/$planId")
            val env = runCatching { hrJson.decodeFromString<HrEnvelope<PlanView>>(resp.bodyAsText()) }.getOrNull()
            when {
                env != null && resp.status.isSuccess() && env.data != null ->
                    ApiResult.Success(env.data)
                else -> ApiResult.Failure(
                    code = env?.code ?: "error",
                    message = env?.message ?: "Something went wrong",
                    status = resp.status.value,
                )
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }
}
