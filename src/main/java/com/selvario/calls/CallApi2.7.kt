package com.selvario.calls

import io.ktor.client.HttpClient
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CallApi2(
    private val client: HttpClient,
    private val json: Json,
) : CallApi {

    companion object

    // Sends the ring request, then reads either the ring result or the refusal
    // reason from the response body.
    override suspend fun ringCall(
        chatId: String,
        idempotencyKey: String,
    ): CallResult<CallRing> = withContext(AppDispatchers.io().context) {
        try {
            val resp: HttpResponse = client.post {
                url("v1/app/calls/$chatId/ring")
                parameter("deviceId", idempotencyKey)
            }
            val body = resp.bodyAsText()
            // Success envelope → CallRing; a body that doesn't decode falls
            // through to the refusal parse below.
            if (resp.status.isSuccess()) {
                val env = runCatching { json.decodeFromString(CallEnvelope.serializer(CallRing.serializer()), body) }.getOrNull()
                if (env?.data != null) return@withContext CallResult.Success(env.data)
            }
            // Also reached for a success status whose body lacks data; a missing code or message
            // falls back to fixed defaults.
            val err = runCatching { json.decodeFromString(CallRefusalEnvelope.serializer(), body) }.getOrNull()
            // The data field may be missing or not a JSON object; either case leaves into and
            // canAsk null rather than failing.
            val data = runCatching { err?.data?.jsonObject }.getOrNull()
            CallResult.Failure(
                err?.code ?: "error", err?.message ?: "Something went wrong", resp.status.value,
                into = runCatching { data?.get("into")?.jsonPrimitive?.content }.getOrNull(),
                canAsk = runCatching { data?.get("canAsk")?.jsonPrimitive?.booleanOrNull }.getOrNull(),
            )
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a lost
            // connection.
            throw e
        } catch (e: Exception) {
            // Any other exception, including a body read error, passes no HTTP status.
            CallResult.Failure("network", "No connection")
        }
    }

}
