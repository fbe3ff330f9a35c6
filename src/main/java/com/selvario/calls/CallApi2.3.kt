package com.selvario.calls

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class CallApi2(
    private val explicitBaseUrl: String? = null,
) : CallApi {

    private val json: Json

    companion object

    // Fetches the caller's active call; a failed or unparsable success body is read as a refusal.
    override suspend fun fetchActiveCall(): CallResult<CallActive> = withContext(DispatcherProvider.dispatcher()) {
        try {
            val response = client().get("v1/app/calls/active")
            val body = response.bodyAsText()
            if (response.status.isSuccess()) {
                val data = runCatching {
                    json.decodeFromString(CallEnvelope.serializer(CallActive.serializer()), body).data
                }.getOrNull()
                if (data != null) return@withContext CallResult.Success(data)
            }
            // Reached on a non-success status and on a success body whose data is null or
            // unparsable; the same body is then read as a refusal envelope.
            val refusal = runCatching {
                json.decodeFromString(CallRefusalEnvelope.serializer(), body)
            }.getOrNull()
            val extra = runCatching {
                // If data is absent or not a JSON object, extra is null and both hints stay null.
                refusal?.data?.jsonObject
            }.getOrNull()
            CallResult.Failure(
                code = refusal?.code ?: "error",
                message = refusal?.message ?: "Something went wrong",
                status = response.status.value,
                into = runCatching {
                    extra?.get("into")?.jsonPrimitive?.content
                }.getOrNull(),
                canAsk = runCatching {
                    // A non-boolean canAsk value yields null rather than failing.
                    extra?.get("canAsk")?.jsonPrimitive?.booleanOrNull
                }.getOrNull(),
            )
        } catch (t: Exception) {
            // Cancellation is rethrown so the coroutine stops instead of being reported as a lost
            // connection.
            if (t is CancellationException) throw t
            CallResult.Failure("network", "No connection")
        }
    }
}
