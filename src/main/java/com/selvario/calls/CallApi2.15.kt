package com.selvario.calls

import dispatch.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class CallApi2(
    private val client: HttpClient,
    private val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        isLenient = true
        coerceInputValues = true
    },
) :CallApi {

    override suspend fun endCall(
        deviceId: String,
        voipToken: String,
        bundleId: String,
        sandbox: Boolean
    ): CallResult<CallDone> = withContext(AppDispatchers.io()){
        try {
            val response = client.post {
                method=HttpMethod.Post
                url("v1/app/calls/devices/voip")
                contentType(ContentType.Application.Json)     // ← sets Content-Type header
                setBody(VoipBody(deviceId, voipToken, bundleId, sandbox))
            }
            val text = response.bodyAsText()

            // Success needs both a 2xx status and a body whose data decodes non-null; a 2xx with
            // unreadable or null data falls through to the failure branch.
            val success = if (response.status.isSuccess()) {
                runCatching {
                    json.decodeFromString(CallEnvelope.serializer(CallDone.serializer()), text).data
                }.getOrNull()
            } else null

            if (success != null) {
                CallResult.Success(success)
            } else {
                // Failure path: parse the refusal envelope.
                val refusal = runCatching {
                    json.decodeFromString(CallRefusalEnvelope.serializer(), text)
                }.getOrNull()
                // data may be missing or not an object; either shape yields null into and canAsk
                // instead of throwing.
                val detail = runCatching { refusal?.data?.jsonObject }.getOrNull()
                CallResult.Failure(
                    error = refusal?.code ?: "error",
                    message = refusal?.message ?: "Something went wrong",
                    status = response.status.value,
                    into = runCatching { detail?.get("into")?.jsonPrimitive?.content }.getOrNull(),
                    canAsk = runCatching { detail?.get("canAsk")?.jsonPrimitive?.boolean }.getOrNull(),
                )
            }


        }catch (e:Exception){
            // Cancellation must keep propagating so the coroutine actually stops; otherwise it
            // would be reported as a network failure.
            if (e is kotlin.coroutines.cancellation.CancellationException) throw e
            // Status 0 sets thrown errors apart from real HTTP statuses.
            CallResult.Failure(
                error = "network",
                message = "No connection",
                status = 0
            )
        }
    }

    companion object}
