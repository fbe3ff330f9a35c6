/*
 * Wraps the call service's HTTP endpoints. Each method sends one request through the shared Ktor
 * client inside withContext, on Dispatchers.IO or on the dispatcher from AppDispatchers.io(). It
 * reads the reply body as text once and turns it into a CallResult. A 2xx reply is decoded as a
 * CallEnvelope of the method's payload type and yields Success when its data is present. Any other
 * reply, or a 2xx that does not decode or has no data, is decoded as a CallRefusalEnvelope and
 * becomes a Failure with code, message, HTTP status and the optional into and canAsk details. The
 * single Json instance is the only shared state; it only decodes responses, so the methods can be
 * called in any order.
 */
package com.selvario.calls

import dispatch.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Ktor-backed [CallApi]. Every outcome is returned as a CallResult; only cancellation escapes as an exception. */
class CallApiClient(private val client: HttpClient) : CallApi {

    /**
     * Every response parse uses this configuration. ignoreUnknownKeys lets envelopes carry fields
     * the models do not declare without the parse failing. explicitNulls = false lets absent
     * nullable fields decode as null, so a refusal body that lacks message or data still decodes
     * and the fallbacks below apply. Request bodies passed to setBody are serialized by the
     * client, not by this instance.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * GETs the call configuration. The value of the try expression is the result of withContext,
     * so the Failure built at the end is returned unless an early return@withContext hands back
     * Success first.
     */
    override suspend fun fetchCallConfig(): CallResult<CallConfig> = withContext(Dispatchers.IO) {
        try {
            val response = client.get("v1/app/calls/config")
            // The body is read before the status check so the same text can feed both the success
            // decode and the refusal decode.
            val body = response.bodyAsText()

            if (response.status.isSuccess()) {
                // runCatching turns a malformed or mismatched body into null instead of throwing.
                // A 2xx with an unreadable body therefore falls through to the refusal parse
                // rather than into the network catch.
                val env = runCatching {
                    json.decodeFromString(CallEnvelope.serializer(CallConfig.serializer()), body)
                }.getOrNull()
                val data = env?.data
                if (data != null) return@withContext CallResult.Success(data)
            }

            // parse / normalize failure fields
            var code = "error"
            // These fallbacks survive when the body is not a refusal envelope. For example, an
            // HTML error page on a 502 ends as Failure("error", "Something went wrong", 502, null,
            // null).
            var message = "Something went wrong"
            var into: String? = null
            var canAsk: Boolean? = null

            val ref = runCatching {
                json.decodeFromString(CallRefusalEnvelope.serializer(), body)
            }.getOrNull()

            if (ref != null) {
                code = ref.code ?: "error"
                message = ref.message ?: "Something went wrong"
                // data can be any JSON element. jsonObject throws when it is an array, a primitive
                // or JSON null, and runCatching maps that to null, so into and canAsk stay null
                // instead of failing the call.
                val obj = runCatching { ref.data?.jsonObject }.getOrNull()
                into = runCatching { obj?.get("into")?.jsonPrimitive?.content }.getOrNull()
                // booleanOrNull yields null for a non-boolean primitive such as a number.
                // jsonPrimitive throws, and the throw is caught, when canAsk is an object or an
                // array. Either way canAsk ends up null.
                canAsk = runCatching { obj?.get("canAsk")?.jsonPrimitive?.booleanOrNull }.getOrNull()
            }

            // status is always the real HTTP code, even when a 2xx fell through. A 200 whose
            // envelope has no data comes back as a Failure with status 200.
            CallResult.Failure(
                code = code,
                message = message,
                status = response.status.value,
                into = into,
                canAsk = canAsk,
            )
        } catch (e: Exception) {
            // Cancellation has to escape so the caller's coroutine scope sees it. Without this
            // rethrow, a cancelled request would be reported as a network Failure. Every other
            // Exception thrown in the try, including connect and timeout errors, maps to the
            // network failure without a status. Errors that are not Exceptions are not caught.
            if (e is CancellationException) throw e
            CallResult.Failure(code = "network", message = "No connection")
        }
    }

  // Fetches the ICE configuration; on refusal the error envelope is parsed for details.
  public override suspend fun fetchIceConfig(): CallResult<IceConfig> = withContext(Dispatchers.IO) {
    try {
      val response = client.get("v1/app/calls/ice")
      val rawBody = response.bodyAsText()
      if (response.status.isSuccess()) {
        val envelope = runCatching {
          // The reified decodeFromString derives the CallEnvelope<IceConfig> serializer from the
          // type argument, which is equivalent to passing
          // CallEnvelope.serializer(IceConfig.serializer()) as other methods here do.
          json.decodeFromString<CallEnvelope<IceConfig>>(rawBody)
        }.getOrNull()
        val data = envelope?.data
        if (data != null) {
          return@withContext CallResult.Success<IceConfig>(data)
        }
      }
      val errorEnvelope = runCatching {
        json.decodeFromString<CallRefusalEnvelope>(rawBody)
      }.getOrNull()
      val dataObject: JsonObject? = runCatching {
        errorEnvelope?.data?.jsonObject
      }.getOrNull()
      // When errorEnvelope is null, every field falls back: code and message take their defaults
      // and into and canAsk are null, while status still reflects the reply.
      CallResult.Failure(code = errorEnvelope?.code ?: "error",
          message = errorEnvelope?.message ?: "Something went wrong", status =
          response.status.value, into = runCatching {
        dataObject?.get("into")?.jsonPrimitive?.content
      }.getOrNull(), canAsk = runCatching {
        dataObject?.get("canAsk")?.jsonPrimitive?.booleanOrNull
      }.getOrNull())
    }
    catch (e: Exception) {
      if (e is CancellationException) throw e
      CallResult.Failure(code = "network", message = "No connection")
    }
  }

    // Fetches the caller's active call; a failed or unparsable success body is read as a refusal.
    override suspend fun fetchActiveCall(): CallResult<CallActive> = withContext(AppDispatchers.io()) {
        try {
            val response = client.get("v1/app/calls/active")
            val body = response.bodyAsText()
            if (response.status.isSuccess()) {
                // .data is read inside runCatching, so a failed decode and an envelope without
                // data both give null and lead to the refusal parse.
                val data = runCatching {
                    json.decodeFromString(CallEnvelope.serializer(CallActive.serializer()), body).data
                }.getOrNull()
                if (data != null) return@withContext CallResult.Success(data)
            }
            val refusal = runCatching {
                json.decodeFromString(CallRefusalEnvelope.serializer(), body)
            }.getOrNull()
            val extra = runCatching {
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
                    extra?.get("canAsk")?.jsonPrimitive?.booleanOrNull
                }.getOrNull(),
            )
        } catch (t: Exception) {
            // Positional arguments fill code then message, the same as the named calls elsewhere.
            if (t is CancellationException) throw t
            CallResult.Failure("network", "No connection")
        }
    }

    // Fetches the call ways for a conversation, or for a user when no conversation is given.
    override suspend fun fetchCallWays(
        toUserId: String?,
        conversationId: String?
    ): CallResult<CallWays> = withContext(Dispatchers.IO) {
        try {
            // conversationId takes precedence. When both ids are given only conversationId is
            // sent, and when both are null the GET carries no query parameters at all.
            val response = client.get("v1/app/calls/options") {
                if (conversationId != null) {
                    parameter("conversationId", conversationId)
                } else if (toUserId != null) {
                    parameter("toUserId", toUserId)
                }
            }
            val body = response.bodyAsText()

            if (response.status.isSuccess()) {
                val envelope = runCatching { json.decodeFromString<CallEnvelope<CallWays>>(body) }.getOrNull()
                // The non-local return@withContext inside let exits with Success when data is
                // non-null. Otherwise execution continues to the refusal parse.
                envelope?.data?.let { return@withContext CallResult.Success(it) }
            }

            // Refusals carry an error code, a message and optional details.
            val refusal = runCatching { json.decodeFromString<CallRefusalEnvelope>(body) }.getOrNull()
            val details = runCatching { refusal?.data?.jsonObject }.getOrNull()
            val code = refusal?.code ?: "error"
            val message = refusal?.message ?: "Something went wrong"
            val status = response.status.value
            val into = runCatching { details?.get("into")?.jsonPrimitive?.content }.getOrNull()
            val canAsk = runCatching { details?.get("canAsk")?.jsonPrimitive?.booleanOrNull }.getOrNull()
            // These arguments are positional, in the order code, message, status, into, canAsk.
            // code and message are both Strings, so reordering them here would compile and
            // silently swap them.
            CallResult.Failure(code, message, status, into, canAsk)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            CallResult.Failure("network", "No connection")
        }
    }

    /**
     * Starts a call by POSTing a JSON StartBody built from all six arguments. The nullable ids,
     * channel and sdp are passed as given, and how nulls appear on the wire depends on the
     * client's serialization setup.
     */
    override suspend fun startCall(
        toUserId: String?,
        conversationId: String?,
        channel: String?,
        clientId: String,
        deviceId: String,
        sdp: String?,
    ): CallResult<CallStarted> = withContext(AppDispatchers.io()) {
        try {
            val resp = client.post("v1/app/calls") {
                contentType(ContentType.Application.Json)
                setBody(StartBody(toUserId, conversationId, channel, clientId, deviceId, sdp))
            }
            val text = resp.bodyAsText()
            if (resp.status.isSuccess()) {
                // A CallStarted payload is expected. A 2xx without it is treated like a refusal
                // and keeps its 2xx status in the Failure.
                val env = runCatching { json.decodeFromString(CallEnvelope.serializer(CallStarted.serializer()), text) }.getOrNull()
                env?.data?.let { return@withContext CallResult.Success(it) }
            }
            // Failure path — pull structured fields out of the refusal envelope.
            val refusal = runCatching { json.decodeFromString(CallRefusalEnvelope.serializer(), text) }.getOrNull()
            val obj = runCatching { refusal?.data?.jsonObject }.getOrNull()
            CallResult.Failure(
                code = refusal?.code ?: "error",
                message = refusal?.message ?: "Something went wrong",
                status = resp.status.value,
                into = runCatching { obj?.get("into")?.jsonPrimitive?.content }.getOrNull(),
                canAsk = runCatching { obj?.get("canAsk")?.jsonPrimitive?.booleanOrNull }.getOrNull(),
            )
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            CallResult.Failure("network", "No connection")
        }
    }

    /**
     * GETs one call by id, with callId inserted into the path as given.
     */
    override suspend fun fetchCall(callId: String): CallResult<CallOne> =
        withContext(AppDispatchers.io()) {
            try {
                val response = client.get("v1/app/calls/$callId")
                val body = response.bodyAsText()
                if (response.status.isSuccess()) {
                    runCatching { json.decodeFromString(CallEnvelope.serializer(CallOne.serializer()), body) }
                        .getOrNull()
                        ?.data
                        ?.let { call -> return@withContext CallResult.Success(call) }
                }

                val refusal = runCatching { json.decodeFromString(CallRefusalEnvelope.serializer(), body) }.getOrNull()
                // The conversion to a JSON object runs only when data is present, and each detail
                // is read in its own runCatching inside let. This gives the same nulls as the
                // other methods' form.
                val details = refusal?.data
                    ?.let { runCatching { it.jsonObject }.getOrNull() }

                CallResult.Failure(
                    code = refusal?.code ?: "error",
                    message = refusal?.message ?: "Something went wrong",
                    status = response.status.value,
                    into = details?.get("into")
                        ?.let { runCatching { it.jsonPrimitive.content }.getOrNull() },
                    canAsk = details?.get("canAsk")
                        ?.let { runCatching { it.jsonPrimitive.booleanOrNull }.getOrNull() },
                )
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                CallResult.Failure("network", "No connection")
            }
        }

    // Sends the ring request, then reads either the ring result or the refusal
    // reason from the response body.
    override suspend fun ringCall(
        chatId: String,
        idempotencyKey: String,
    ): CallResult<CallRing> = withContext(AppDispatchers.io()) {
        try {
            // The POST has no body. url() inside the builder sets the relative path built from
            // chatId, and the idempotencyKey argument goes out as the deviceId query parameter.
            val resp: HttpResponse = client.post {
                url("v1/app/calls/$chatId/ring")
                parameter("deviceId", idempotencyKey)
            }
            val body = resp.bodyAsText()
            // Success envelope → CallRing; a body that doesn't decode falls
            // through to the refusal parse below.
            if (resp.status.isSuccess()) {
                val env = runCatching { json.decodeFromString(CallEnvelope.serializer(CallRing.serializer()), body) }.getOrNull()
                if (env?.data != null) return@withContext CallResult.Success(env.data)
            }
            val err = runCatching { json.decodeFromString(CallRefusalEnvelope.serializer(), body) }.getOrNull()
            val data = runCatching { err?.data?.jsonObject }.getOrNull()
            CallResult.Failure(
                err?.code ?: "error", err?.message ?: "Something went wrong", resp.status.value,
                into = runCatching { data?.get("into")?.jsonPrimitive?.content }.getOrNull(),
                canAsk = runCatching { data?.get("canAsk")?.jsonPrimitive?.booleanOrNull }.getOrNull(),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CallResult.Failure("network", "No connection")
        }
    }

    /**
     * Answers a call by POSTing a JSON AnswerBody carrying the device id and the sdp. Here sdp is
     * required, unlike in startCall.
     */
    override suspend fun answerCall(callId: String, deviceId: String, sdp: String): CallResult<CallAnswered> =
        withContext(Dispatchers.IO) {
            try {
                val response = client.post("v1/app/calls/$callId/answer") {
                    contentType(ContentType.Application.Json)
                    setBody(AnswerBody(deviceId, sdp))
                }
                val body = response.bodyAsText()
                // 200..299 is the same range Ktor's isSuccess tests, so this check behaves like
                // the other methods.
                if (response.status.value in 200..299) {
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
                val detail = runCatching { env?.data?.jsonObject }.getOrNull()
                CallResult.Failure(
                    code = env?.code ?: "error",
                    message = env?.message ?: "Something went wrong",
                    status = response.status.value,
                    into = runCatching { detail?.get("into")?.jsonPrimitive?.content }.getOrNull(),
                    canAsk = runCatching { detail?.get("canAsk")?.jsonPrimitive?.booleanOrNull }.getOrNull(),
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                CallResult.Failure("network", "No connection")
            }
        }

    // Posts a decline for the call; on success returns the envelope's data, otherwise
    // builds a failure from the refusal envelope the server sent back.
    override suspend fun declineCall(callId: String): CallResult<CallOne> = withContext(AppDispatchers.io()) {
        try {
            // The decline is a POST with no body. The method assignment in the builder repeats
            // what post already sets.
            val resp = client.post("v1/app/calls/$callId/decline") {
                method = HttpMethod.Post
            }
            val body = resp.bodyAsText()
            if (resp.status.isSuccess()) {
                runCatching { json.decodeFromString(CallEnvelope.serializer(CallOne.serializer()), body) }.getOrNull()?.data?.let {
                    return@withContext CallResult.Success(it)
                }
            }
            val refusal = runCatching { json.decodeFromString(CallRefusalEnvelope.serializer(), body) }.getOrNull()
            val data = runCatching { refusal?.data?.jsonObject }.getOrNull()
            // Here canAsk uses .boolean, which throws for a non-boolean value instead of returning
            // null. runCatching catches the throw, so canAsk is null, the same outcome as with
            // booleanOrNull.
            CallResult.Failure(
                code = refusal?.code ?: "error",
                message = refusal?.message ?: "Something went wrong",
                status = resp.status.value,
                into = runCatching { data?.get("into")?.jsonPrimitive?.content }.getOrNull(),
                canAsk = runCatching { data?.get("canAsk")?.jsonPrimitive?.boolean }.getOrNull(),
            )
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            CallResult.Failure(code = "network", message = "No connection")
        }
    }

    // Sends the hangup request. The reply is read as a call envelope on success,
    // otherwise as a refusal envelope whose details become the failure.
    override suspend fun hangupCall(callId: String, reason: String): CallResult<CallOne> =
        withContext(AppDispatchers.io()) {
            // Hangs up with the reason string sent as a JSON HangupBody. On success the updated
            // call comes back as a CallOne.
            try {
                val response: HttpResponse =
                    client.post("v1/app/calls/$callId/hangup") {
                        contentType(ContentType.Application.Json)
                        setBody(HangupBody(reason))
                    }
                val text = response.bodyAsText()
                if (response.status.isSuccess()) {
                    val success =
                        runCatching {
                            json.decodeFromString(
                                CallEnvelope.serializer(CallOne.serializer()),
                                text,
                            )
                        }.getOrNull()

                    // A 2xx whose envelope decodes but has no data skips this return and is
                    // reported through the refusal path.
                    success?.data?.let { return@withContext CallResult.Success(it) }
                }
                val refusal =
                    runCatching {
                        json.decodeFromString(CallRefusalEnvelope.serializer(), text)
                    }.getOrNull()

                val refusalData = runCatching { refusal?.data?.jsonObject }.getOrNull()
                CallResult.Failure(
                    code = refusal?.code ?: "error",
                    message = refusal?.message ?: "Something went wrong",
                    status = response.status.value,
                    into = runCatching { refusalData?.get("into")?.jsonPrimitive?.content }.getOrNull(),
                    canAsk = runCatching { refusalData?.get("canAsk")?.jsonPrimitive?.booleanOrNull }.getOrNull(),
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                CallResult.Failure("network", "No connection")
            }
        }

    /**
     * Relays one signaling message. The device id, the kind string and the SignalData payload go
     * together in a JSON SignalBody to the call's signal endpoint, and a success envelope yields
     * CallDone.
     */
    override suspend fun sendSignal(
        callId: String,
        deviceId: String,
        kind: String,
        data: SignalData,
    ): CallResult<CallDone> = withContext(AppDispatchers.io()) {
        try {
            val response = client.post("v1/app/calls/$callId/signal") {
                contentType(ContentType.Application.Json)
                setBody(SignalBody(deviceId, kind, data))
            }
            val text = response.bodyAsText()
            if (response.status.isSuccess()) {
                runCatching { json.decodeFromString<CallEnvelope<CallDone>>(text) }
                    .getOrNull()?.data?.let { return@withContext CallResult.Success(it) }
            }
            // Refusal details are optional; any part that fails to parse is treated as absent.
            val failure = runCatching { json.decodeFromString<CallRefusalEnvelope>(text) }.getOrNull()
            val refusal = runCatching { failure?.data?.jsonObject }.getOrNull()
            CallResult.Failure(
                code = failure?.code ?: "error",
                message = failure?.message ?: "Something went wrong",
                status = response.status.value,
                into = runCatching { refusal?.get("into")?.jsonPrimitive?.content }.getOrNull(),
                canAsk = runCatching { refusal?.get("canAsk")?.jsonPrimitive?.booleanOrNull }.getOrNull(),
            )
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // The named arguments are listed in a different order but bind to the same parameters
            // as elsewhere.
            CallResult.Failure(message = "No connection", code = "network")
        }
    }

    /**
     * Marks the call connected with a body-less POST made through client.request and an explicit
     * method, which is equivalent to client.post.
     */
    override suspend fun markConnected(callId: String): CallResult<CallOne> = withContext(AppDispatchers.io()) {
        try {
            val response = client.request("v1/app/calls/$callId/connected") { method = HttpMethod.Post }
            val text = response.bodyAsText()
            if (response.status.isSuccess()) {
                runCatching { json.decodeFromString<CallEnvelope<CallOne>>(text) }.getOrNull()?.data?.let {
                    return@withContext CallResult.Success(it)
                }
            }
            // No usable payload: read the refusal envelope, whose data may carry "into" and "canAsk"
            val env = runCatching { json.decodeFromString<CallRefusalEnvelope>(text) }.getOrNull()
            // The payload is only converted when data exists. A non-object data makes it null, so
            // both details come out null.
            val payload = env?.data?.let { runCatching { it.jsonObject }.getOrNull() }
            CallResult.Failure(
                env?.code ?: "error",
                env?.message ?: "Something went wrong",
                response.status.value,
                runCatching { payload?.get("into")?.jsonPrimitive?.content }.getOrNull(),
                runCatching { payload?.get("canAsk")?.jsonPrimitive?.booleanOrNull }.getOrNull(),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CallResult.Failure("network", "No connection")
        }
    }

    /**
     * Sends exactly one heartbeat POST per invocation. Nothing in this class repeats it, and each
     * reply is decoded as a CallBeat.
     */
    override suspend fun sendHeartbeat(callId: String): CallResult<CallBeat> = withContext(AppDispatchers.io()) {
        try {
            val response = client.request("v1/app/calls/$callId/beat") { method = HttpMethod.Post }
            val text = response.bodyAsText()
            if (response.status.isSuccess()) {
                runCatching { json.decodeFromString<CallEnvelope<CallBeat>>(text) }.getOrNull()?.data?.let {
                    return@withContext CallResult.Success(it)
                }
            }
            // No usable payload: read the refusal envelope, whose data may carry "into" and "canAsk"
            val env = runCatching { json.decodeFromString<CallRefusalEnvelope>(text) }.getOrNull()
            val payload = env?.data?.let { runCatching { it.jsonObject }.getOrNull() }
            CallResult.Failure(
                env?.code ?: "error",
                env?.message ?: "Something went wrong",
                response.status.value,
                runCatching { payload?.get("into")?.jsonPrimitive?.content }.getOrNull(),
                runCatching { payload?.get("canAsk")?.jsonPrimitive?.booleanOrNull }.getOrNull(),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CallResult.Failure("network", "No connection")
        }
    }

    /**
     * The CallQuality argument is itself the JSON request body. The path, method and content type
     * are all set inside one request builder.
     */
    override suspend fun reportQuality(callId: String, body: CallQuality): CallResult<CallDone> =
        withContext(AppDispatchers.io()) {
            try {
                val resp = client.request {
                    method = HttpMethod.Post
                    url("v1/app/calls/$callId/quality")
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
                val text = resp.bodyAsText()
                if (resp.status.isSuccess()) {
                    runCatching {
                        json.decodeFromString(
                            CallEnvelope.serializer(CallDone.serializer()),
                            text,
                        )
                    }.getOrNull()?.data?.let { return@withContext CallResult.Success(it) }
                }
                val env =
                    runCatching { json.decodeFromString(CallRefusalEnvelope.serializer(), text) }.getOrNull()
                // canAsk below uses .boolean, and runCatching turns its throw on a non-boolean
                // value into null. The explicit return@withContext on the Failure gives the same
                // result as leaving it as the last expression.
                val data = runCatching { env?.data?.jsonObject }.getOrNull()
                return@withContext CallResult.Failure(
                    code = env?.code ?: "error",
                    message = env?.message ?: "Something went wrong",
                    status = resp.status.value,
                    into = runCatching { data?.get("into")?.jsonPrimitive?.content }.getOrNull(),
                    canAsk = runCatching { data?.get("canAsk")?.jsonPrimitive?.boolean }.getOrNull(),
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                CallResult.Failure("network", "No connection")
            }
        }

    /**
     * Fetches one page of call history. filter and limit are always sent, and cursor only when
     * non-null. For example, filter "missed", limit 20 and a null cursor send just those two
     * parameters.
     */
    override suspend fun fetchCallHistory(
        filter: String,
        cursor: String?,
        limit: Int,
    ): CallResult<CallHistoryPage> = withContext(AppDispatchers.io()) {
        try {
            val response = client.get(CALL_HISTORY_PATH) {
                parameter("filter", filter)
                parameter("limit", limit)
                if (cursor != null) parameter("cursor", cursor)
            }
            val body = response.bodyAsText()
            if (response.status.isSuccess()) {
                val page = runCatching {
                    json.decodeFromString(CallEnvelope.serializer(CallHistoryPage.serializer()), body)
                }.getOrNull()?.data
                if (page != null) return@withContext CallResult.Success(page)
            }
            val refusal = runCatching {
                json.decodeFromString(CallRefusalEnvelope.serializer(), body)
            }.getOrNull()
            val data = runCatching { refusal?.data?.jsonObject }.getOrNull()
            CallResult.Failure(
                code = refusal?.code ?: "error",
                message = refusal?.message ?: "Something went wrong",
                status = response.status.value,
                into = runCatching { data?.get("into")?.jsonPrimitive?.content }.getOrNull(),
                canAsk = runCatching { data?.get("canAsk")?.jsonPrimitive?.booleanOrNull }.getOrNull(),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CallResult.Failure(
                code = "network",
                message = "No connection",
            )
        }
    }

    private companion object {
        /**
         * Used only by fetchCallHistory; every other path is written inline.
         */
        const val CALL_HISTORY_PATH = "v1/app/calls/history"
    }

    /**
     * Registers a VoIP push token for a device by POSTing a JSON VoipBody with the device id, the
     * token, the optional bundle id and the sandbox flag.
     */
    override suspend fun registerVoipToken(
        deviceId: String,
        voipToken: String,
        bundleId: String?,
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

            // success is null for a non-2xx status and also for a 2xx body that fails to decode or
            // lacks data, so all three cases take the refusal branch.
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
                // canAsk in the Failure below uses .boolean, so a non-boolean value is caught by
                // runCatching and becomes null.
                val detail = runCatching { refusal?.data?.jsonObject }.getOrNull()
                CallResult.Failure(
                    code = refusal?.code ?: "error",
                    message = refusal?.message ?: "Something went wrong",
                    status = response.status.value,
                    into = runCatching { detail?.get("into")?.jsonPrimitive?.content }.getOrNull(),
                    canAsk = runCatching { detail?.get("canAsk")?.jsonPrimitive?.boolean }.getOrNull(),
                )
            }

        }catch (e:Exception){
            // kotlin.coroutines.cancellation.CancellationException is the same class as the
            // imported java.util.concurrent one on the JVM, so this check matches the other
            // methods.
            if (e is kotlin.coroutines.cancellation.CancellationException) throw e
            // Unlike the other network failures in this class, this one passes status 0
            // explicitly.
            CallResult.Failure(
                code = "network",
                message = "No connection",
                status = 0
            )
        }
    }

}
