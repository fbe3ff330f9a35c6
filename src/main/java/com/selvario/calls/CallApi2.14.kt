package com.selvario.calls

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.CancellationException

class CallApi2 : CallApi {
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    override suspend fun fetchCallHistory(
        filter: String,
        cursor: String?,
        limit: Int,
    ): CallResult<CallHistoryPage> = withContext(AppDispatchers.io()) {
        try {
            val response = getClient().get(CALL_HISTORY_PATH) {
                parameter("filter", filter)
                parameter("limit", limit)
                // Omitted on the first page.
                if (cursor != null) parameter("cursor", cursor)
            }
            val body = response.bodyAsText()
            if (response.status.isSuccess()) {
                // A 2xx whose body fails to decode or has null data falls through and is returned
                // as a Failure with that 2xx status.
                val page = runCatching {
                    json.decodeFromString(CallEnvelope.serializer(CallHistoryPage.serializer()), body)
                }.getOrNull()?.data
                if (page != null) return@withContext CallResult.Success(page)
            }
            val refusal = runCatching {
                json.decodeFromString(CallRefusalEnvelope.serializer(), body)
            }.getOrNull()
            // A non-object data yields null here, so into and canAsk stay null.
            val data = runCatching { refusal?.data?.jsonObject }.getOrNull()
            CallResult.Failure(
                code = refusal?.code ?: "error",
                message = refusal?.message ?: "Something went wrong",
                status = response.status.value,
                into = runCatching { data?.get("into")?.jsonPrimitive?.content }.getOrNull(),
                canAsk = runCatching { data?.get("canAsk")?.jsonPrimitive?.booleanOrNull }.getOrNull(),
            )
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a
            // "network" failure.
            throw e
        } catch (e: Exception) {
            // Any other exception, from the request or reading the body, carries no HTTP status.
            CallResult.Failure(
                code = "network",
                message = "No connection",
            )
        }
    }

    private companion object {
        const val CALL_HISTORY_PATH = "v1/app/calls/history"
    }
}
