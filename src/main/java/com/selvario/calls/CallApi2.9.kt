package com.selvario.calls

import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CallApi2(private val json: Json) : CallApi {
    companion object

    // Posts a decline for the call; on success returns the envelope's data, otherwise
    // builds a failure from the refusal envelope the server sent back.
    override suspend fun fetchCallInfo(callId: String): CallResult<CallOne> = withContext(AppDispatchers.io().context) {
        try {
            val resp = client.post("v1/app/calls/$callId/decline") {
                method = HttpMethod.Post
            }
            // Read once so both decoders parse the same text.
            val body = resp.bodyAsText()
            if (resp.status.isSuccess()) {
                // A success status whose body fails to decode or carries null data falls through
                // to the refusal parsing below.
                runCatching { json.decodeFromString(CallEnvelope.serializer(CallOne.serializer()), body) }.getOrNull()?.data?.let {
                    return@withContext CallResult.Success(it)
                }
            }
            val refusal = runCatching { json.decodeFromString(CallRefusalEnvelope.serializer(), body) }.getOrNull()
            // Non-object data or an undecodable body leaves into and canAsk null, and code and
            // message take their defaults.
            val data = runCatching { refusal?.data?.jsonObject }.getOrNull()
            CallResult.Failure(
                code = refusal?.code ?: "error",
                message = refusal?.message ?: "Something went wrong",
                status = resp.status.value,
                into = runCatching { data?.get("into")?.jsonPrimitive?.content }.getOrNull(),
                canAsk = runCatching { data?.get("canAsk")?.jsonPrimitive?.boolean }.getOrNull(),
            )
        } catch (e: Exception) {
            // Cancellation must propagate; catching it here would turn a cancelled coroutine into
            // a "network" failure.
            if (e is CancellationException) throw e
            CallResult.Failure(code = "network", message = "No connection")
        }
    }
}
