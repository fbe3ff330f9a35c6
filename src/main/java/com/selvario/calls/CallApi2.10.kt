package com.selvario.calls

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.content
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.CancellationException

class CallApi2(private val baseClient: HttpClient = kotlinBaseClient()) : CallApi {

    private val json = Json { ignoreUnknownKeys = true }
    private var client: HttpClient = baseClient

    // Sends the hangup request. The reply is read as a call envelope on success,
    // otherwise as a refusal envelope whose details become the failure.
    override suspend fun hangupCall(callId: String, reason: String): CallResult<CallOne> =
        withContext(AppDispatchers.io()) {
            try {
                val response: HttpResponse =
                    client.post("v1/app/calls/$callId/hangup") {
                        contentType(ContentType.Application.Json)
                        setBody(HangupBody(reason))
                    }
                // The body is read once because both envelopes are decoded from this same text.
                val text = response.bodyAsText()
                if (response.status.isSuccess()) {
                    val success =
                        runCatching {
                            json.decodeFromString(
                                CallEnvelope.serializer(CallOne.serializer()),
                                text,
                            )
                        }.getOrNull()

                    // A 2xx reply whose body fails to decode or has null data falls through and
                    // becomes a Failure carrying that 2xx status.
                    success?.data?.let { return@withContext CallResult.Success(it) }
                }
                val refusal =
                    runCatching {
                        json.decodeFromString(CallRefusalEnvelope.serializer(), text)
                    }.getOrNull()

                // If data is absent or not an object, into and canAsk are null; a non-primitive
                // field also reads as null instead of throwing.
                val refusalData = runCatching { refusal?.data?.jsonObject }.getOrNull()
                CallResult.Failure(
                    code = refusal?.code ?: "error",
                    message = refusal?.message ?: "Something went wrong",
                    status = response.status.value,
                    into = runCatching { refusalData?.get("into")?.jsonPrimitive?.content }.getOrNull(),
                    canAsk = runCatching { refusalData?.get("canAsk")?.jsonPrimitive?.booleanOrNull }.getOrNull(),
                )
            } catch (e: Exception) {
                // Coroutine cancellation must propagate; without this rethrow, cancelling the
                // caller would come back as a "network" failure instead of stopping.
                if (e is CancellationException) throw e
                CallResult.Failure("network", "No connection")
            }
        }

    companion object
}
