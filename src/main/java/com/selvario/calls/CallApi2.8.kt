package com.selvario.calls

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.CancellationException

// HTTP client for the calls API.
// The answer-call request builds a JSON POST request, sends it,
// and turns the response into a success or a failure result.
// Declared elsewhere in this class: getClient(): HttpClient, and the initialisation of json.
class CallApi2 : CallApi {
    private val json: Json

    companion object

    override suspend fun answerCall(callId: String, deviceId: String, sdp: String): CallResult<CallAnswered> =
        withContext(Dispatchers.IO) {
            try {
                val client = getClient()
                val response = client.post("v1/app/calls/$callId/answer") {
                    contentType(ContentType.Application.Json)
                    setBody(AnswerBody(deviceId, sdp))
                }
                val body = response.bodyAsText()
                if (response.status.value in 200..299) {
                    // A body that fails to decode gives null here, so it falls through to refusal
                    // parsing instead of throwing.
                    val parsed = runCatching {
                        json.decodeFromString(CallEnvelope.serializer(CallAnswered.serializer()), body)
                    }.getOrNull()
                    val data = parsed?.data
                    if (data != null) return@withContext CallResult.Success(data)
                }
                // A success status without data is read like a refusal.
                val env = runCatching {
                    json.decodeFromString(CallRefusalEnvelope.serializer(), body)
                }.getOrNull()
                // A refusal's data may not be a JSON object; the resulting exception is swallowed,
                // so into and canAsk become null.
                val detail = runCatching { env?.data?.jsonObject }.getOrNull()
                CallResult.Failure(
                    code = env?.code ?: "error",
                    message = env?.message ?: "Something went wrong",
                    status = response.status.value,
                    into = runCatching { detail?.get("into")?.jsonPrimitive?.content }.getOrNull(),
                    canAsk = runCatching { detail?.get("canAsk")?.jsonPrimitive?.booleanOrNull }.getOrNull(),
                )
            } catch (e: Exception) {
                // Coroutine cancellation must propagate; without this rethrow, a cancelled call
                // would be reported as a "network" failure.
                if (e is CancellationException) throw e
                // Any other exception, including from getClient or reading the body, maps to this
                // failure with no status.
                CallResult.Failure("network", "No connection")
            }
        }
}
