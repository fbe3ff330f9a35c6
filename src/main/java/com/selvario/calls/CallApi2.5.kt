package com.selvario.calls

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CallApi2(private val json: Json) : CallApi {
    companion object

    override suspend fun startCall(
        toUserId: String,
        conversationId: String,
        channel: String,
        clientId: String,
        deviceId: String,
        sdp: String,
    ): CallResult<CallStarted> = withContext(AppDispatchers.io()) {
        try {
            val resp = client.post("v1/app/calls") {
                contentType(ContentType.Application.Json)
                setBody(StartBody(toUserId, conversationId, channel, clientId, deviceId, sdp))
            }
            val text = resp.bodyAsText()
            if (resp.status.isSuccess()) {
                val env = runCatching { json.decodeFromString(CallEnvelope.serializer(CallStarted.serializer()), text) }.getOrNull()
                // A success status whose body fails to decode or has null data falls through and
                // is reported as a Failure carrying that status.
                env?.data?.let { return@withContext CallResult.Success(it) }
            }
            // Failure path — pull structured fields out of the refusal envelope.
            val refusal = runCatching { json.decodeFromString(CallRefusalEnvelope.serializer(), text) }.getOrNull()
            // data may be absent or not a JSON object; jsonObject throws then, so obj becomes
            // null.
            val obj = runCatching { refusal?.data?.jsonObject }.getOrNull()
            CallResult.Failure(
                code = refusal?.code ?: "error",
                message = refusal?.message ?: "Something went wrong",
                status = resp.status.value,
                into = runCatching { obj?.get("into")?.jsonPrimitive?.content }.getOrNull(),
                canAsk = runCatching { obj?.get("canAsk")?.jsonPrimitive?.booleanOrNull }.getOrNull(),
            )
        } catch (e: Exception) {
            // Cancellation must propagate so the coroutine actually stops; without this rethrow it
            // would be reported as a "No connection" failure.
            if (e is CancellationException) throw e
            CallResult.Failure("network", "No connection")
        }
    }

}
