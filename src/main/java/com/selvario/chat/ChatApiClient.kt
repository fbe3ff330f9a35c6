/*
 * Implements the chat HTTP API as thin request builders. Each endpoint picks an HTTP method, a
 * path relative to baseUrl and an optional JSON body or query map, then hands them to the private
 * call helper. That helper goes through the shared envelopeCall extension, which sends the request
 * and passes the response to decodeEnvelope, so every reply becomes an ApiResult. File transfers
 * take a separate route and return plain Booleans: uploads go through UploadRequest and downloads
 * use the transfer client with CopyBodyToSink. The avatar upload sends multipart form data but
 * decodes the same envelope and maps exceptions to the same network failure.
 */
package com.selvario.chat

import api.ApiResult
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.io.RawSink
import kotlinx.io.RawSource
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.util.UUID
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/**
 * [ChatApi] over HTTP: every call goes to [baseUrl] (`v1/app/chat/`, or `v1/app/chat/office/` for
 * the office inbox) on the authenticated [httpClient] and decodes a [ChatEnvelope]. A 2xx with
 * data is a success; anything else is a failure with the server's code, message and status, and
 * an exception is `Failure("network", "No connection")`.
 *
 * [http] ([transferClient]) carries the absolute-URL transfers: the upload PUT to a ticket's URL and
 * media downloads. It sends no token.
 */
class ChatApiClient(
    private val httpClient: HttpClient,
    transferClient: HttpClient = httpClient,
    private val baseUrl: String = "v1/app/chat/",
) : ChatApi {
    /**
     * When no transferClient is passed, this is the same instance as httpClient.
     */
    val http: HttpClient = transferClient

    /**
     * Reified so that T survives inlining down to body<ChatEnvelope<T>>() in decodeEnvelope. Paths
     * are joined to baseUrl with no separator, so paths must not start with a slash: "settings"
     * becomes "v1/app/chat/settings".
     */
    private suspend inline fun <reified T> call(
        method: HttpMethod,
        path: String,
        body: Any? = null,
        query: Map<String, Any?> = emptyMap(),
    ): ApiResult<T> = httpClient.envelopeCall(method, baseUrl + path, body, query)

    /**
     * The id goes into the path exactly as given, with no escaping, for example
     * "conversations/abc".
     */
    private fun conversationPath(conversationId: String) = "conversations/$conversationId"

    override suspend fun getSettings(): ApiResult<ChatSettings> = call(HttpMethod.Get, "settings")

    /**
     * A null cursor is left out of the query because envelopeCall skips null values, while
     * archived is always sent as true or false.
     */
    override suspend fun getConversations(cursor: String?, archived: Boolean): ApiResult<ChatListPage> =
        call(HttpMethod.Get, "conversations", query = mapOf("cursor" to cursor, "archived" to archived))

    override suspend fun setPinnedMessage(conversationId: String, seq: Long?): ApiResult<ChatPinnedResult> =
        call(HttpMethod.Put, "${conversationPath(conversationId)}/pinned-message", PinMessageBody(seq))

    /**
     * Sends the same mute PUT as setMuted, carrying the given flag.
     */
    override suspend fun getMuteStatus(conversationId: String, muted: Boolean): ApiResult<Map<String, Boolean>> =
        setMuted(conversationId, muted)

    override suspend fun setMuted(conversationId: String, muted: Boolean): ApiResult<Map<String, Boolean>> =
        call(HttpMethod.Put, "${conversationPath(conversationId)}/mute", MuteBody(muted))

    override suspend fun getPresence(userId: String): ApiResult<ChatPresence> = call(HttpMethod.Get, "presence/$userId")

    override suspend fun getSummary(conversationId: String): ApiResult<ChatSummary> = call(HttpMethod.Get, conversationPath(conversationId))

    /**
     * Either seq bound may be null and is then omitted from the query; limit is always sent.
     */
    override suspend fun getMessages(conversationId: String, beforeSeq: Long?, afterSeq: Long?, limit: Int): ApiResult<ChatMessagePage> =
        call(HttpMethod.Get, "${conversationPath(conversationId)}/messages", query = mapOf("before" to beforeSeq, "after" to afterSeq, "limit" to limit))

    override suspend fun sendMessage(
        conversationId: String, clientId: String, text: String, replyToSeq: Long?, responseType: String,
        media: SendMedia?, viewOnce: Boolean, poll: SendPoll?, event: SendEvent?, mentions: List<ChatMention>,
        replyFrom: ReplyFrom?, sendRequestId: String?, card: SendCard?,
    ): ApiResult<ChatSendResult> = call(
        HttpMethod.Post, "${conversationPath(conversationId)}/messages",
        SendBody(clientId, text, replyToSeq, responseType, media, viewOnce, poll, event, mentions, replyFrom, sendRequestId, card),
    )

    override suspend fun getReadReceipts(conversationId: String, seq: Long): ApiResult<Map<String, Boolean>> =
        call(HttpMethod.Get, "${conversationPath(conversationId)}/messages/$seq/receipts")

    override suspend fun clearChat(conversationId: String, forEveryone: Boolean): ApiResult<ChatClearResult> =
        call(HttpMethod.Post, "${conversationPath(conversationId)}/clear", ClearBody(forEveryone))

    /**
     * When no clientId is given, a fresh random UUID is generated on every call, so repeated calls
     * without one carry different ids.
     */
    override suspend fun forwardMessage(conversationId: String, sourceSeq: Long, targetConversationIds: List<String>, clientId: String?): ApiResult<ChatForwardResult> =
        call(HttpMethod.Post, "${conversationPath(conversationId)}/messages/$sourceSeq/forward", ForwardBody(targetConversationIds, clientId ?: UUID.randomUUID().toString()))

    override suspend fun getMessageInfo(conversationId: String, seq: Long): ApiResult<ChatMessageInfo> =
        call(HttpMethod.Get, "${conversationPath(conversationId)}/messages/$seq/info")

    override suspend fun searchMessages(conversationId: String, query: String, beforeSeq: Long?): ApiResult<ChatSearchPage> =
        call(HttpMethod.Get, "${conversationPath(conversationId)}/search", query = mapOf("q" to query, "before" to beforeSeq))

    /**
     * Built as a JsonElement, which envelopeCall sends with its JsonElement type. Null choices
     * become an empty "choices" array, and the clientId key is omitted when it is null.
     */
    override suspend fun castVote(conversationId: String, seq: Long, choices: List<Int>?, clientId: String?): ApiResult<ChatVoteResult> =
        call(HttpMethod.Post, "${conversationPath(conversationId)}/messages/$seq/vote", buildJsonObject {
            putJsonArray("choices") { choices.orEmpty().forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } }
            clientId?.let { put("clientId", it) }
        })

    override suspend fun getVotes(conversationId: String, seq: Long): ApiResult<ChatVotesPage> =
        call(HttpMethod.Get, "${conversationPath(conversationId)}/messages/$seq/votes")

    override suspend fun getQuizBoard(conversationId: String, day: String): ApiResult<ChatQuizBoard> =
        call(HttpMethod.Get, "${conversationPath(conversationId)}/quiz/board", query = mapOf("day" to day))

    override suspend fun getMessage(conversationId: String, seq: Long): ApiResult<ChatMessage> =
        call(HttpMethod.Get, "${conversationPath(conversationId)}/messages/$seq")

    /**
     * Without originalMeta only the text is patched. Otherwise the event fields are copied from
     * the SendEvent next to the new text.
     */
    override suspend fun editMessage(conversationId: String, seq: Long, text: String, originalMeta: SendEvent?): ApiResult<ChatMessage> =
        call(
            HttpMethod.Patch, "${conversationPath(conversationId)}/messages/$seq",
            if (originalMeta == null) TextBody(text)
            else EventEditBody(text, originalMeta.startsAt, originalMeta.endsAt, originalMeta.note, originalMeta.place, originalMeta.link),
        )

    override suspend fun deleteMessage(conversationId: String, seq: Long): ApiResult<ChatMessage> =
        call(HttpMethod.Delete, "${conversationPath(conversationId)}/messages/$seq")

    override suspend fun requestUploadTicket(conversationId: String, clientId: String, fileName: String, mimeType: String, sizeBytes: Long): ApiResult<UploadTicket> =
        call(HttpMethod.Post, "${conversationPath(conversationId)}/uploads", TicketBody(clientId, fileName, mimeType, sizeBytes))

    /**
     * The result is whatever UploadRequest.execute returns; this client is handed over together
     * with the ticket, size, source and progress callback.
     */
    override suspend fun uploadFile(ticket: UploadTicket, sizeBytes: Long, mimeType: String, progress: (Float) -> Unit, source: suspend () -> RawSource): Boolean =
        UploadRequest(mimeType, this, ticket, sizeBytes, source, progress).execute()

    /** Downloads [target] (an absolute media URL) into [data]. */
    override suspend fun downloadFile(target: String, data: RawSink, progress: (Float) -> Unit): Boolean = try {
        // The body is copied inside the execute block, where the streamed response is still open.
        // The result is copyBody's Boolean.
        http.prepareGet(target).execute { CopyBodyToSink(data, progress).copyBody(it) }
    } catch (e: CancellationException) {
        // Cancellation is itself an Exception, so it must be caught and rethrown first; otherwise
        // a cancelled download would be reported as false.
        throw e
    } catch (e: Exception) {
        false
    }

    override suspend fun openOnce(conversationId: String, seq: Long): ApiResult<OpenOnceResult> =
        call(HttpMethod.Post, "${conversationPath(conversationId)}/messages/$seq/open")

    override suspend fun getMembers(conversationId: String, cursor: String?, role: String): ApiResult<ChatMembersPage> =
        call(HttpMethod.Get, "${conversationPath(conversationId)}/members", query = mapOf("cursor" to cursor, "role" to role))

    override suspend fun getAdminStatus(userId: String): ApiResult<Map<String, Boolean>> = call(HttpMethod.Get, "users/$userId/admin")

    override suspend fun setArchived(conversationId: String, archived: Boolean): ApiResult<Map<String, Boolean>> =
        call(HttpMethod.Put, "${conversationPath(conversationId)}/archive", ArchiveBody(archived))

    override suspend fun markAsRead(conversationId: String, seq: Long): ApiResult<ChatReadResult> =
        call(HttpMethod.Post, "${conversationPath(conversationId)}/read", SeqBody(seq))

    override suspend fun getUnreadCounts(conversationId: String, seq: Long): ApiResult<Map<String, Long>> =
        call(HttpMethod.Get, "${conversationPath(conversationId)}/unread", query = mapOf("after" to seq))

    /**
     * The envelope result is discarded, so a failed presence update goes unreported to the caller.
     */
    override suspend fun setOnlineStatus(online: Boolean) {
        call<Map<String, Boolean>>(HttpMethod.Put, "presence", AppStateBody(online))
    }

    override suspend fun getContactInfo(conversationId: String): ApiResult<ChatContactInfo> = call(HttpMethod.Get, "${conversationPath(conversationId)}/contact")

    override suspend fun getFiles(conversationId: String, kind: String, beforeSeq: Long?): ApiResult<ChatFilesPage> =
        call(HttpMethod.Get, "${conversationPath(conversationId)}/files", query = mapOf("kind" to kind, "before" to beforeSeq))

    override suspend fun setDisappearSeconds(conversationId: String, seconds: Long): ApiResult<DisappearResult> =
        call(HttpMethod.Put, "${conversationPath(conversationId)}/disappear", DisappearBody(seconds))

    override suspend fun setTheme(conversationId: String, theme: String): ApiResult<ChatThemeResult> =
        call(HttpMethod.Put, "${conversationPath(conversationId)}/theme", ChatThemeBody(theme))

    /**
     * With no sendAtMs the current time is used. The milliseconds are formatted as an ISO-8601
     * instant, so 0 becomes "1970-01-01T00:00:00Z".
     */
    @OptIn(ExperimentalTime::class)
    override suspend fun scheduleMessage(conversationId: String, clientId: String, text: String, responseType: String, sendAtMs: Long?): ApiResult<ChatScheduled> =
        call(
            HttpMethod.Post, "${conversationPath(conversationId)}/scheduled",
            ScheduleBody(clientId, text, Instant.fromEpochMilliseconds(sendAtMs ?: Clock.System.now().toEpochMilliseconds()).toString(), responseType),
        )

    override suspend fun getScheduledMessages(conversationId: String): ApiResult<ChatScheduledList> = call(HttpMethod.Get, "${conversationPath(conversationId)}/scheduled")

    override suspend fun rescheduleMessage(conversationId: String, scheduleId: String, sendAtIso: String): ApiResult<ChatScheduled> =
        call(HttpMethod.Patch, "${conversationPath(conversationId)}/scheduled/$scheduleId", ScheduleUpdateBody(sendAt = sendAtIso))

    /**
     * Scheduled entries are addressed by schedule id alone, not under a conversation path.
     */
    override suspend fun cancelScheduled(scheduleId: String): ApiResult<Map<String, Boolean>> = call(HttpMethod.Delete, "scheduled/$scheduleId")

    override suspend fun sendScheduledNow(scheduleId: String): ApiResult<SendNowResult> = call(HttpMethod.Post, "scheduled/$scheduleId/send")

    /**
     * This call bypasses envelopeCall, so it repeats its exception handling here. The multipart
     * part is named "file", carries the given MIME type and always uses the filename "avatar".
     */
    override suspend fun setAvatar(conversationId: String, bytes: ByteArray, mime: String): ApiResult<ChatSummary> = try {
        decodeEnvelope(httpClient.submitFormWithBinaryData(baseUrl + "${conversationPath(conversationId)}/avatar", formData {
            append("file", bytes, Headers.build {
                append(HttpHeaders.ContentType, mime)
                append(HttpHeaders.ContentDisposition, "filename=\"avatar\"")
            })
        }))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ApiResult.Failure("network", "No connection")
    }

    /**
     * Same request as getSummary.
     */
    override suspend fun getGroupSummary(conversationId: String): ApiResult<ChatSummary> = getSummary(conversationId)

    override suspend fun getBlockedStatus(userId: String): ApiResult<Map<String, Boolean>> = call(HttpMethod.Get, "users/$userId/blocked")

    override suspend fun replyToMessage(conversationId: String, seq: Long, text: String): ApiResult<ChatMessage> =
        call(HttpMethod.Post, "${conversationPath(conversationId)}/messages/$seq/reply", TextBody(text))

    /**
     * Same request as getMessage.
     */
    override suspend fun getQuotedMessage(conversationId: String, seq: Long): ApiResult<ChatMessage> = getMessage(conversationId, seq)

    /**
     * Same path as getMessage, with a "thread" query parameter added.
     */
    override suspend fun getThreadMessage(conversationId: String, seq: Long, threadId: String): ApiResult<ChatMessage> =
        call(HttpMethod.Get, "${conversationPath(conversationId)}/messages/$seq", query = mapOf("thread" to threadId))

    override suspend fun getContacts(query: String): ApiResult<ChatContacts> = call(HttpMethod.Get, "contacts", query = mapOf("q" to query))

    override suspend fun getGuests(): ApiResult<ChatGuests> = call(HttpMethod.Get, "guests")

    override suspend fun setLocked(conversationId: String, locked: Boolean): ApiResult<Map<String, Boolean>> =
        call(HttpMethod.Put, "${conversationPath(conversationId)}/lock", buildJsonObject { put("locked", locked) })

    override suspend fun setNotifications(conversationId: String, value: Long, enabled: Boolean): ApiResult<Map<String, Boolean>> =
        call(HttpMethod.Put, "${conversationPath(conversationId)}/notifications", buildJsonObject { put("value", value); put("enabled", enabled) })

    override suspend fun getStarredMessages(conversationId: String): ApiResult<StarredPage> = call(HttpMethod.Get, "${conversationPath(conversationId)}/starred")

    override suspend fun setPinned(conversationId: String, pinned: Boolean): ApiResult<Map<String, Boolean>> =
        call(HttpMethod.Put, "${conversationPath(conversationId)}/pin", PinBody(pinned))

    /**
     * A null version is written as an explicit JSON null, not left out.
     */
    override suspend fun updateSettings(conversationId: String, field: String, value: String, version: Long?): ApiResult<Map<String, Boolean>> =
        call(HttpMethod.Put, "${conversationPath(conversationId)}/settings", buildJsonObject { put("field", field); put("value", value); put("version", version) })

    /** Opens (or finds) the direct chat with [userId]. */
    suspend fun startDirect(userId: String): ApiResult<ChatSummary> = call(HttpMethod.Post, "direct", StartDirectBody(userId))
}

/**
 * One call to [url] on this client with [query] and a JSON [body], decoded by [decodeEnvelope];
 * an exception is `Failure("network", "No connection")`. The chat and office clients share it.
 */
internal suspend inline fun <reified T> HttpClient.envelopeCall(
    method: HttpMethod,
    url: String,
    body: Any?,
    query: Map<String, Any?>,
): ApiResult<T> = try {
    // Runs inside the try block, so connection and serialisation errors are both turned into the
    // network failure below.
    val response = request(url) {
        this.method = method
        // Null values are dropped, so optional filters never reach the URL as the text "null".
        query.forEach { (k, v) -> if (v != null) parameter(k, v) }
        // The JSON content type is set only when there is a body, so GET and DELETE requests carry
        // none.
        if (body != null) {
            contentType(ContentType.Application.Json)
            // JsonElement bodies get an explicit type argument; every other body is passed with
            // its static type Any.
            if (body is JsonElement) setBody<JsonElement>(body) else setBody(body)
        }
    }
    decodeEnvelope(response)
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    ApiResult.Failure("network", "No connection")
}

/** A 2xx [ChatEnvelope] with data is a success; anything else is a failure with the server's code, message and status. */
internal suspend inline fun <reified T> decodeEnvelope(response: HttpResponse): ApiResult<T> {
    // Taken before decoding so the status is available to the failure branch.
    val status = response.status.value
    // runCatching turns a body that is not a valid envelope, such as an empty or HTML error page,
    // into null instead of an exception.
    val envelope = runCatching { response.body<ChatEnvelope<T>>() }.getOrNull()
    val data = envelope?.data
    // A success needs all three checks to pass. For example, a 200 reply with success true but
    // data null still becomes a failure.
    return if (response.status.isSuccess() && envelope?.success == true && data != null) {
        ApiResult.Success(data)
    } else {
        // Falls back to "error" and the HTTP reason phrase. A 404 with no parseable body gives
        // Failure("error", "Not Found", 404).
        ApiResult.Failure(envelope?.code ?: "error", envelope?.message ?: response.status.description, status)
    }
}
