/*
 * Declares the suspend contract for a chat backend. It covers account settings, paged conversation
 * and message lists, sending and editing messages, polls and quizzes, file transfer, scheduled
 * messages and per-conversation switches. Only getConversationsFiltered and setOnlineStatus have
 * bodies, so an implementation must supply every other member. Uploading takes two calls, because
 * uploadFile needs the UploadTicket that requestUploadTicket returns. Many switches return a
 * Map<String, Boolean> instead of a typed result, so callers read the outcome by key.
 */
package com.selvario.chat

import api.ApiResult
import kotlinx.io.RawSink
import kotlinx.io.RawSource

/**
 * Every call returns an ApiResult except uploadFile and downloadFile, which return a bare Boolean,
 * and setOnlineStatus, which returns nothing.
 */
interface ChatApi {
    suspend fun getSettings(): ApiResult<ChatSettings>

    /**
     * Both parameters have defaults, so a bare call asks for the first non-archived page.
     * getConversationsFiltered reaches this method with archived set to false, so an override here
     * also changes what the filtered call returns.
     */
    suspend fun getConversations(
        cursor: String? = null,
        archived: Boolean = false,
    ): ApiResult<ChatListPage>

    /**
     * Ignores [filter] by default and loads the non-archived inbox page at [cursor].
     */
    suspend fun getConversationsFiltered(
        filter: String,
        cursor: String?,
    ): ApiResult<ChatListPage> = getConversations(cursor = cursor, archived = false)

    /**
     * seq is nullable, so a caller may pass null here.
     */
    suspend fun setPinnedMessage(conversationId: String, seq: Long?): ApiResult<ChatPinnedResult>

    suspend fun getMuteStatus(conversationId: String, muted: Boolean): ApiResult<Map<String, Boolean>>

    suspend fun setMuted(conversationId: String, muted: Boolean): ApiResult<Map<String, Boolean>>

    suspend fun getPresence(userId: String): ApiResult<ChatPresence>

    suspend fun getSummary(conversationId: String): ApiResult<ChatSummary>

    /**
     * One page of history. [beforeSeq] loads older, [afterSeq] loads newer, both null = latest page.
     */
    suspend fun getMessages(
        conversationId: String,
        beforeSeq: Long? = null,
        afterSeq: Long? = null,
        limit: Int = 40,
    ): ApiResult<ChatMessagePage>

    /**
     * None of these parameters has a default, so each call must pass explicit null, empty or false
     * values for the media, poll, event, card, reply and mention fields it does not use. clientId
     * is non-null here, but it is nullable in forwardMessage and castVote.
     */
    suspend fun sendMessage(
        conversationId: String,
        clientId: String,
        text: String,
        replyToSeq: Long?,
        responseType: String,
        media: SendMedia?,
        viewOnce: Boolean,
        poll: SendPoll?,
        event: SendEvent?,
        mentions: List<ChatMention>,
        replyFrom: ReplyFrom?,
        sendRequestId: String?,
        card: SendCard?,
    ): ApiResult<ChatSendResult>

    suspend fun getReadReceipts(
        conversationId: String,
        seq: Long,
    ): ApiResult<Map<String, Boolean>>

    suspend fun clearChat(
        conversationId: String,
        forEveryone: Boolean,
    ): ApiResult<ChatClearResult>

    /**
     * One source message is sent to a list of target conversations in a single call.
     */
    suspend fun forwardMessage(
        conversationId: String,
        sourceSeq: Long,
        targetConversationIds: List<String>,
        clientId: String?,
    ): ApiResult<ChatForwardResult>

    suspend fun getMessageInfo(
        conversationId: String,
        seq: Long,
    ): ApiResult<ChatMessageInfo>

    suspend fun searchMessages(
        conversationId: String,
        query: String,
        beforeSeq: Long?,
    ): ApiResult<ChatSearchPage>

    /**
     * choices and clientId default to null, so conversationId and seq are enough for a valid call.
     */
    suspend fun castVote(
        conversationId: String,
        seq: Long,
        choices: List<Int>? = null,
        clientId: String? = null,
    ): ApiResult<ChatVoteResult>

    suspend fun getVotes(
        conversationId: String,
        seq: Long,
    ): ApiResult<ChatVotesPage>

    suspend fun getQuizBoard(
        conversationId: String,
        day: String,
    ): ApiResult<ChatQuizBoard>

    suspend fun getMessage(
        conversationId: String,
        seq: Long,
    ): ApiResult<ChatMessage>

    suspend fun editMessage(
        conversationId: String,
        seq: Long,
        text: String,
        originalMeta: SendEvent?,
    ): ApiResult<ChatMessage>

    suspend fun deleteMessage(
        conversationId: String,
        seq: Long,
    ): ApiResult<ChatMessage>

    /**
     * The UploadTicket returned here is the first argument to uploadFile. The same sizeBytes and
     * mimeType values are passed to both calls.
     */
    suspend fun requestUploadTicket(
        conversationId: String,
        clientId: String,
        fileName: String,
        mimeType: String,
        sizeBytes: Long,
    ): ApiResult<UploadTicket>

    /**
     * source is a suspend factory, not an open RawSource, so the implementation decides when the
     * stream is opened. progress defaults to an empty lambda, so callers can leave it out. The
     * Boolean result carries no error detail, unlike the ApiResult calls.
     */
    suspend fun uploadFile(
        ticket: UploadTicket,
        sizeBytes: Long,
        mimeType: String,
        progress: (Float) -> Unit = {},
        source: suspend () -> RawSource,
    ): Boolean

    /**
     * The caller owns the RawSink the bytes go into. progress has no default here, unlike in
     * uploadFile, so every caller must pass one.
     */
    suspend fun downloadFile(
        target: String,
        data: RawSink,
        progress: (Float) -> Unit,
    ): Boolean

    suspend fun openOnce(
        conversationId: String,
        seq: Long,
    ): ApiResult<OpenOnceResult>

    suspend fun getMembers(
        conversationId: String,
        cursor: String?,
        role: String,
    ): ApiResult<ChatMembersPage>

    suspend fun getAdminStatus(userId: String): ApiResult<Map<String, Boolean>>

    suspend fun setArchived(conversationId: String, archived: Boolean): ApiResult<Map<String, Boolean>>

    suspend fun markAsRead(
        conversationId: String,
        seq: Long,
    ): ApiResult<ChatReadResult>

    suspend fun getUnreadCounts(conversationId: String, seq: Long): ApiResult<Map<String, Long>>

    /** No-op by default. */
    suspend fun setOnlineStatus(online: Boolean) {}

    suspend fun getContactInfo(
        conversationId: String,
    ): ApiResult<ChatContactInfo>

    suspend fun getFiles(
        conversationId: String,
        kind: String,
        beforeSeq: Long?,
    ): ApiResult<ChatFilesPage>

    suspend fun setDisappearSeconds(
        conversationId: String,
        seconds: Long,
    ): ApiResult<DisappearResult>

    suspend fun setTheme(
        conversationId: String,
        theme: String,
    ): ApiResult<ChatThemeResult>

    /**
     * The send time is a nullable Long here. rescheduleMessage takes the new time as a String, so
     * the two calls expect the time in different forms.
     */
    suspend fun scheduleMessage(
        conversationId: String,
        clientId: String,
        text: String,
        responseType: String,
        sendAtMs: Long?,
    ): ApiResult<ChatScheduled>

    suspend fun getScheduledMessages(conversationId: String): ApiResult<ChatScheduledList>

    suspend fun rescheduleMessage(
        conversationId: String,
        scheduleId: String,
        sendAtIso: String,
    ): ApiResult<ChatScheduled>

    suspend fun cancelScheduled(scheduleId: String): ApiResult<Map<String, Boolean>>

    suspend fun sendScheduledNow(scheduleId: String): ApiResult<SendNowResult>

    /**
     * The whole image is passed in memory as a ByteArray with its MIME type, not through the
     * ticket-based upload. The call returns the updated ChatSummary.
     */
    suspend fun setAvatar(
        conversationId: String,
        bytes: ByteArray,
        mime: String,
    ): ApiResult<ChatSummary>

    suspend fun getGroupSummary(
        conversationId: String,
    ): ApiResult<ChatSummary>

    suspend fun getBlockedStatus(
        userId: String,
    ): ApiResult<Map<String, Boolean>>

    suspend fun replyToMessage(
        conversationId: String,
        seq: Long,
        text: String,
    ): ApiResult<ChatMessage>

    suspend fun getQuotedMessage(
        conversationId: String,
        seq: Long,
    ): ApiResult<ChatMessage>

    suspend fun getThreadMessage(
        conversationId: String,
        seq: Long,
        threadId: String,
    ): ApiResult<ChatMessage>

    suspend fun getContacts(
        query: String,
    ): ApiResult<ChatContacts>

    suspend fun getGuests(): ApiResult<ChatGuests>

    suspend fun setLocked(
        conversationId: String,
        locked: Boolean,
    ): ApiResult<Map<String, Boolean>>

    suspend fun setNotifications(
        conversationId: String,
        value: Long,
        enabled: Boolean,
    ): ApiResult<Map<String, Boolean>>

    suspend fun getStarredMessages(
        conversationId: String,
    ): ApiResult<StarredPage>

    suspend fun setPinned(
        conversationId: String,
        pinned: Boolean,
    ): ApiResult<Map<String, Boolean>>

    /**
     * field and value are both plain strings, so any typing of the value is left to the
     * implementation. version is nullable.
     */
    suspend fun updateSettings(
        conversationId: String,
        field: String,
        value: String,
        version: Long?,
    ): ApiResult<Map<String, Boolean>>

}
