package com.selvario.chat.ai

import dispatch.AppDispatchers
import api.ApiResult
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * [AiRepository] backed by the Ktor API client. The JSON calls share one
 * request helper; [streamAnswer] opens a streaming response, reads the SSE body
 * as it arrives, and forwards each event to the callback.
 */
class HttpAiChatService(private val apiClient: HttpClient) : AiRepository {
    // Wire JSON: defaults are encoded and unknown keys are ignored.
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    /**
     * Runs one JSON call. Turns the error envelope (or a failed connection)
     * into an [ApiResult.Failure] so it never escapes as a raw exception.
     */
    private suspend fun <T> request(
        configure: HttpRequestBuilder.() -> Unit,
        serializer: KSerializer<AiEnvelope<T>>,
    ): ApiResult<T> = withContext(AppDispatchers.io()) {
        try {
            val response = HttpStatement(HttpRequestBuilder().apply(configure), apiClient).execute()
            // The body is decoded whatever the status. A body that does not parse gives a null
            // envelope and the fallback code "error".
            val envelope = runCatching { json.decodeFromString(serializer, response.bodyAsText()) }.getOrNull()
            val data = envelope?.data
            // A 2xx response without data still counts as a failure and keeps its status.
            if (response.status.isSuccess() && data != null) {
                ApiResult.Success(data)
            } else {
                ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = response.status.value,
                )
            }
        } catch (exception: Exception) {
            // Cancellation is rethrown so a cancelled caller stops here instead of getting a
            // "network" failure.
            if (exception is CancellationException) throw exception
            ApiResult.Failure(code = "network", message = "No connection")
        }
    }

    override suspend fun getInfo(): ApiResult<AiInfo> =
        request(
            { url("v1/app/ai"); method = HttpMethod.Get },
            AiEnvelope.serializer(AiInfo.serializer()),
        )

    override suspend fun getMessages(before: String?): ApiResult<AiPage> =
        request(
            {
                url("v1/app/ai/messages")
                // Without before, the parameter is left out of the query.
                if (before != null) parameter("before", before)
                method = HttpMethod.Get
            },
            AiEnvelope.serializer(AiPage.serializer()),
        )

    override suspend fun updateFeedback(messageId: String, value: String?): ApiResult<Map<String, Boolean>> =
        request(
            {
                url("v1/app/ai/messages/$messageId/feedback")
                method = HttpMethod.Put
                contentType(ContentType.Application.Json)
                setBody(AiFeedbackBody(value))
            },
            AiEnvelope.serializer(MapSerializer(String.serializer(), Boolean.serializer())),
        )

    override suspend fun deleteMessages(): ApiResult<Map<String, Boolean>> =
        request(
            { url("v1/app/ai/messages"); method = HttpMethod.Delete },
            AiEnvelope.serializer(MapSerializer(String.serializer(), Boolean.serializer())),
        )

    override suspend fun streamAnswer(
        clientId: String,
        text: String,
        onEvent: (AiStreamEvent) -> Unit,
    ): ApiResult<Unit> = withContext(AppDispatchers.io()) {
        try {
            val builder = HttpRequestBuilder().apply {
                method = HttpMethod.Post
                url("v1/app/ai/messages")
                contentType(ContentType.Application.Json)
                setBody(AiAskBody(clientId, text))
                // Longer timeouts for the streamed answer.
                timeout {
                    // The whole exchange may take up to 120 s, with up to 60 s between received
                    // packets.
                    requestTimeoutMillis = 120_000
                    socketTimeoutMillis = 60_000
                }
            }
            HttpStatement(builder, apiClient).execute { response ->
                val contentType = response.headers[HttpHeaders.ContentType]
                // The check uses startsWith because the header may carry parameters, such as ";
                // charset=utf-8".
                if (response.status.isSuccess() && contentType?.startsWith("text/event-stream") == true) {
                    // Lines are `event:`/`data:` fields or a blank line ending the event.
                    // A block without an `event:` field is a default "message" event and ignored.
                    val channel = response.bodyAsChannel()
                    var event = "message"
                    val data = StringBuilder()
                    // onEvent is called inside withContext(AppDispatchers.io()), so the callback
                    // runs on that dispatcher, once for each finished block.
                    fun dispatch() {
                        parseEvent(event, data.toString())?.let(onEvent)
                    }
                    while (true) {
                        val line = channel.readUTF8Line() ?: break
                        when {
                            // A block with no data line is dropped, even if it names an event such
                            // as "reset".
                            line.isEmpty() -> {
                                if (data.isNotEmpty()) dispatch()
                                event = "message"
                                data.setLength(0)
                            }
                            line.startsWith("event:") -> event = line.removePrefix("event:").trim()
                            line.startsWith("data:") -> {
                                // Several data lines join with newlines, so "data: a" then "data:
                                // b" gives "a\nb".
                                if (data.isNotEmpty()) data.append('\n')
                                // Only one leading space is stripped, so "data:  x" keeps " x".
                                // Other lines, such as ":" comments or "id:", match no branch and
                                // are skipped.
                                data.append(line.removePrefix("data:").removePrefix(" "))
                            }
                        }
                    }
                    // Stream ended without a final blank line: flush a pending event.
                    if (data.isNotEmpty()) dispatch()
                    // Success only means the stream ended; an "error" event has already reached
                    // onEvent as Failed.
                    return@execute ApiResult.Success(Unit)
                }
                // A non-stream response carries a JSON error envelope instead of events.
                val envelope = runCatching {
                    json.decodeFromString(
                        AiEnvelope.serializer(Unit.serializer()),
                        response.bodyAsText(),
                    )
                }.getOrNull()
                // This is also reached on a 2xx status whose content type is not an event stream,
                // so status can be 200.
                ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = response.status.value,
                )
            }
        } catch (exception: Exception) {
            // Rethrown for the same reason as in request.
            if (exception is CancellationException) throw exception
            ApiResult.Failure(code = "network", message = "No connection")
        }
    }

    /**
     * Maps one finished SSE block (event + data) to an app-owned
     * [AiStreamEvent], or null for an event this client does not know or
     * data that does not parse.
     */
    fun parseEvent(event: String, data: String): AiStreamEvent? {
        // A block that fails to decode becomes null and is skipped, so the stream keeps reading.
        return runCatching {
            when (event) {
                "answer" -> AiStreamEvent.Answer(json.decodeFromString(AiMessage.serializer(), data))
                "question" -> AiStreamEvent.Question(json.decodeFromString(AiMessage.serializer(), data))
                "delta" -> AiStreamEvent.Delta(json.decodeFromString(AiDelta.serializer(), data).text)
                "error" -> {
                    val problem = json.decodeFromString(AiStreamError.serializer(), data)
                    AiStreamEvent.Failed(problem.code, problem.message)
                }
                "reset" -> AiStreamEvent.Reset
                else -> null
            }
        }.getOrNull()
    }
}
