package com.selvario.calls

import dispatch.AppDispatchers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.coroutines.cancellation.CancellationException

class CallApi2 : CallApi {

    companion object

    /**
     * Unknown server fields are ignored, and missing nullable fields decode as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    override suspend fun sendSignal(
        callId: String,
        deviceId: String,
        kind: String,
        data: SignalData,
    ): CallResult<CallDone> = withContext(AppDispatchers.io()) {
        try {
            val response = client.post("v1/app/calls/$callId/signal") {
                contentType(ContentType.Application.Json)
                setBody(SignalBody(deviceId, kind, data))
            }
            // Read once so both the success and refusal parses use the same text.
            val text = response.bodyAsText()
            if (response.status.isSuccess()) {
                // A 2xx whose body fails to decode or has null data is not a success; it falls
                // through and becomes a Failure carrying the real status.
                runCatching { json.decodeFromString<CallEnvelope<CallDone>>(text) }
                    .getOrNull()?.data?.let { return@withContext CallResult.Success(it) }
            }
            // Refusal details are optional; any part that fails to parse is treated as absent.
            val failure = runCatching { json.decodeFromString<CallRefusalEnvelope>(text) }.getOrNull()
            // data may be a non-object, where jsonObject throws; that leaves refusal null.
            val refusal = runCatching { failure?.data?.jsonObject }.getOrNull()
            CallResult.Failure(
                code = failure?.code ?: "error",
                message = failure?.message ?: "Something went wrong",
                status = response.status.value,
                into = runCatching { refusal?.get("into")?.jsonPrimitive?.content }.getOrNull(),
                canAsk = runCatching { refusal?.get("canAsk")?.jsonPrimitive?.booleanOrNull }.getOrNull(),
            )
        } catch (e: Exception) {
            // Cancellation must be rethrown so the coroutine actually stops; otherwise it would be
            // reported as a "network" failure.
            if (e is CancellationException) throw e
            CallResult.Failure(message = "No connection", code = "network")
        }
    }

}
