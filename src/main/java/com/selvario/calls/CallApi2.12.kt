package com.selvario.calls

import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Every outcome is returned as a CallResult; only cancellation escapes as an exception.
 */
class CallApi(
    private val client: HttpClient,
    private val json: Json,
) : CallService {

    companion object

    override suspend fun fetchCallSummary(callId: String): CallResult<CallOne> = withContext(AppDispatchers.io()) {
        try {
            val response = client.request("v1/app/calls/$callId/connected") { method = HttpMethod.c }
            val text = response.bodyAsText()
            if (response.status.isSuccess()) {
                // A 2xx body that fails to decode or has null data is not a success; it falls
                // through and is reported as a refusal.
                runCatching { json.decodeFromString<CallEnvelope<CallOne>>(text) }.getOrNull()?.data?.let {
                    return@withContext CallResult.Success(it)
                }
            }
            // No usable payload: read the refusal envelope, whose data may carry "into" and "canAsk"
            val env = runCatching { json.decodeFromString<CallRefusalEnvelope>(text) }.getOrNull()
            // Data that is not a JSON object, such as an array or string, gives a null payload, so
            // "into" and "canAsk" come back null.
            val payload = env?.data?.let { runCatching { it.jsonObject }.getOrNull() }
            // jsonPrimitive throws on an object or array value, and runCatching maps that to null.
            CallResult.Failure(
                env?.code ?: "error",
                env?.message ?: "Something went wrong",
                response.status.value,
                runCatching { payload?.get("into")?.jsonPrimitive?.content }.getOrNull(),
                runCatching { payload?.get("canAsk")?.jsonPrimitive?.booleanOrNull }.getOrNull(),
            )
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so this clause must stay ahead of the
            // generic one; otherwise a cancelled call would come back as a "network" failure
            // instead of cancelling the caller.
            throw e
        } catch (e: Exception) {
            CallResult.Failure("network", "No connection")
        }
    }

    override suspend fun sendHeartbeat(callId: String): CallResult<CallBeat> = withContext(AppDispatchers.io()) {
        try {
            val response = client.request("v1/app/calls/$callId/beat") { method = HttpMethod.c }
            val text = response.bodyAsText()
            if (response.status.isSuccess()) {
                runCatching { json.decodeFromString<CallEnvelope<CallBeat>>(text) }.getOrNull()?.data?.let {
                    return@withContext CallResult.Success(it)
                }
            }
            // No usable payload: read the refusal envelope, whose data may carry "into" and "canAsk"
            val env = runCatching { json.decodeFromString<CallRefusalEnvelope>(text) }.getOrNull()
            val payload = env?.data?.let { runCatching { it.jsonObject }.getOrNull() }
            CallResult.Failure(
                env?.code ?: "error",
                env?.message ?: "Something went wrong",
                response.status.value,
                runCatching { payload?.get("into")?.jsonPrimitive?.content }.getOrNull(),
                runCatching { payload?.get("canAsk")?.jsonPrimitive?.booleanOrNull }.getOrNull(),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CallResult.Failure("network", "No connection")
        }
    }
}
