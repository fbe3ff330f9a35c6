package com.selvario.calls

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// This file shows part of the CallApi2 class: the fetch of a single call by id, which
// sends a GET request and parses either the success envelope or the refusal envelope.
// Members used here, declared in other parts:
//   client: HttpClient
class CallApi2(private val json: Json) : CallApi {

    companion object

    override suspend fun fetchCall(callId: String): CallResult<CallOne> =
        withContext(AppDispatchers.io().dispatcher()) {
            try {
                val response = client.get("v1/app/calls/$callId")
                // Read once so both envelopes parse the same text.
                val body = response.bodyAsText()
                if (response.status.isSuccess()) {
                    runCatching { json.decodeFromString(CallEnvelope.serializer(CallOne.serializer()), body) }
                        .getOrNull()
                        ?.data
                        ?.let { call -> return@withContext CallResult.Success(call) }
                }

                // Also reached when a success status has an undecodable body or null data, so such
                // a Failure carries a 2xx status.
                val refusal = runCatching { json.decodeFromString(CallRefusalEnvelope.serializer(), body) }.getOrNull()
                // A non-object details value yields null, leaving into and canAsk null.
                val details = refusal?.details
                    ?.let { runCatching { it.jsonObject }.getOrNull() }

                CallResult.Failure(
                    code = refusal?.error ?: "error",
                    message = refusal?.message ?: "Something went wrong",
                    status = response.status.value,
                    into = details?.get("into")
                        ?.let { runCatching { it.jsonPrimitive.content }.getOrNull() },
                    canAsk = details?.get("canAsk")
                        ?.let { runCatching { it.jsonPrimitive.booleanOrNull }.getOrNull() },
                )
            } catch (error: Exception) {
                // CancellationException is also an Exception, so it is rethrown to let coroutine
                // cancellation propagate instead of becoming a "network" failure.
                if (error is CancellationException) throw error
                CallResult.Failure("network", "No connection")
            }
        }

}
