package com.selvario.calls

import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Ktor-backed [CallApi]. */
class CallApi2(
    private val client: HttpClient,
    private val json: Json,
) : CallApi {

    companion object

    override suspend fun reportQuality(callId: String, body: CallQuality?): CallResult<CallDone> =
        withContext(AppDispatchers.io()) {
            try {
                val resp = client.request {
                    method = HttpMethod.Post
                    url("v1/app/calls/$callId/quality")
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
                // Read once as text so both decoders can parse it.
                val text = resp.bodyAsText()
                if (resp.status.isSuccess()) {
                    // A success status whose body fails to decode or has null data falls through
                    // to the refusal parsing below.
                    runCatching {
                        json.decodeFromString(
                            CallEnvelope.serializer(CallDone.serializer()),
                            text,
                        )
                    }.getOrNull()?.data?.let { return@withContext CallResult.Success(it) }
                }
                // Every field is optional, so an unparseable body still yields a Failure with
                // default code and message.
                val env =
                    runCatching { json.decodeFromString(CallRefusalEnvelope.serializer(), text) }.getOrNull()
                // If data is not a JSON object, into and canAsk both come back null.
                val data = runCatching { env?.data?.jsonObject }.getOrNull()
                return@withContext CallResult.Failure(
                    code = env?.code ?: "error",
                    message = env?.message ?: "Something went wrong",
                    status = resp.status.value,
                    into = runCatching { data?.get("into")?.jsonPrimitive?.content }.getOrNull(),
                    canAsk = runCatching { data?.get("canAsk")?.jsonPrimitive?.boolean }.getOrNull(),
                )
            } catch (e: Exception) {
                // Coroutine cancellation must propagate; catching it here would turn a cancelled
                // call into a "network" failure.
                if (e is CancellationException) throw e
                CallResult.Failure("network", "No connection")
            }
        }
}
