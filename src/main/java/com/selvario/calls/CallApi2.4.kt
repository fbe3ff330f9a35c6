package com.selvario.calls

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// HTTP client wrapper for the calls API.
class CallApi2 : CallApi {
    private val json: Json

    // Fetches the call ways for a conversation, or for a user when no conversation is given.
    override suspend fun getCallWaysOptions(
        toUserId: String?,
        conversationId: String?
    ): CallResult<CallWays> = withContext(Dispatchers.IO) {
        try {
            val response = client.get("v1/app/calls/options") {
                // conversationId wins when both are given; with neither, no parameter is sent.
                if (conversationId != null) {
                    parameter("conversationId", conversationId)
                } else if (toUserId != null) {
                    parameter("toUserId", toUserId)
                }
            }
            // The body is read once because both branches parse it.
            val body = response.bodyAsText()

            if (response.status.isSuccess()) {
                val envelope = runCatching { json.decodeFromString<CallEnvelope<CallWays>>(body) }.getOrNull()
                // A successful status whose body fails to decode or has null data falls through
                // and is reported as a refusal.
                envelope?.data?.let { return@withContext CallResult.Success(it) }
            }

            // Refusals carry an error code, a message and optional details.
            val refusal = runCatching { json.decodeFromString<CallRefusalEnvelope>(body) }.getOrNull()
            // If details is not a JSON object, it becomes null rather than throwing.
            val details = runCatching { refusal?.details?.jsonObject }.getOrNull()
            val code = refusal?.code ?: "error"
            val message = refusal?.message ?: "Something went wrong"
            val status = response.status.value
            val into = runCatching { details?.get("into")?.jsonPrimitive?.content }.getOrNull()
            val canAsk = runCatching { details?.get("canAsk")?.jsonPrimitive?.booleanOrNull }.getOrNull()
            CallResult.Error(code, message, status, into, canAsk)
        } catch (e: Exception) {
            // Rethrowing cancellation lets the coroutine stop; otherwise it would be reported as a
            // network error.
            if (e is CancellationException) throw e
            CallResult.Error("network", "No connection")
        }
    }

    companion object
}
