package com.selvario.calls

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CallApi2(private val client: HttpClient) : CallApi {

    companion object

    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun fetchCallConfig(): CallResult<CallConfig> = withContext(Dispatchers.IO) {
        try {
            val response = client.get("v1/app/calls/config")
            val body = response.bodyAsText()

            if (response.status.isSuccess()) {
                val env = runCatching {
                    json.decodeFromString(CallEnvelope.serializer(CallConfig.serializer()), body)
                }.getOrNull()
                val data = env?.data
                if (data != null) return@withContext CallResult.Success(data)
            }

            // parse / normalize failure fields
            var code = "error"
            var message = "Something went wrong"
            var into: String? = null
            var canAsk: Boolean? = null

            // Also reached on a 2xx whose body has no decodable data, so that case becomes a
            // Failure carrying the success status.
            val ref = runCatching {
                json.decodeFromString(CallRefusalEnvelope.serializer(), body)
            }.getOrNull()

            if (ref != null) {
                code = ref.code ?: "error"
                message = ref.message ?: "Something went wrong"
                // Each step is wrapped because jsonObject and jsonPrimitive throw when data or a
                // field has another JSON shape. Such a field then stays null.
                val obj = runCatching { ref.data?.jsonObject }.getOrNull()
                into = runCatching { obj?.get("into")?.jsonPrimitive?.content }.getOrNull()
                // A non-boolean value such as "yes" gives null here.
                canAsk = runCatching { obj?.get("canAsk")?.jsonPrimitive?.booleanOrNull }.getOrNull()
            }

            CallResult.Failure(
                code = code,
                message = message,
                status = response.status.value,
                refusalInto = into,
                refusalCanAsk = canAsk,
            )
        } catch (e: Exception) {
            // Rethrow cancellation so the coroutine actually stops instead of being reported as an
            // offline failure.
            if (e is CancellationException) throw e
            CallResult.Failure(code = "network", message = "No connection")
        }
    }
}
