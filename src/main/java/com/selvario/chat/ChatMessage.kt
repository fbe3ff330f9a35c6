/*
 * A serializable chat message record, with a computed flag for system messages and one for
 * messages that can be shown. Most fields have defaults, so decoding fills in absent ones. Only
 * conversationId, senderId and clientId have no default and must always be given.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/**
 * The flags below are computed from the fields on each access and are not stored, so copy() with
 * new field values changes them at once.
 */
@Serializable
data class ChatMessage(
    val id: String = "",
    val conversationId: String,
    val seq: Long = 0,
    val senderId: String,
    val senderName: String = "",
    val clientId: String,
    val type: String = "text",
    val text: String = "",
    val media: ChatMedia? = null,
    val replyTo: ChatReplyTo? = null,
    val reactions: List<ChatReaction> = emptyList(),
    val editedAt: String? = null,
    val deleted: Boolean = false,
    val createdAt: String? = null,
    val starred: Boolean = false,
    val viewOnce: Boolean = false,
    val opened: Boolean = false,
    val opens: Int? = null,
    val expiresAt: String? = null,
    val poll: ChatPoll? = null,
    val event: ChatEvent? = null,
    val quiz: ChatQuiz? = null,
    val forwarded: Boolean = false,
    val forwardedMany: Boolean = false,
    val mentions: List<ChatMention> = emptyList(),
    val auto: Boolean = false,
    // Structured payloads, all optional.
    val card: ChatCard? = null,
    val buttons: List<ChatButton> = emptyList(),
    val menu: ChatOptions? = null,
    val agent: ChatAgent? = null,
    val channel: String? = null,
    val ext: ChatMessageExt? = null,
) {
    /**
     * The match is exact and case-sensitive, so a type of "System" is not a system message.
     */
    val isSystem: Boolean get() = type == "system"
    /** True when the extension routes to both sides or its companion copy was sent. */
    val isSentOrBoth: Boolean get() = ext?.route == "both" || ext?.also?.state == "sent"
    /**
     * Every condition must hold. A "text" message left at the default seq of 0 is hidden, and so
     * is a deleted "image" or a "system" message.
     */
    val isDisplayable: Boolean get() = !deleted && !viewOnce && seq > 0 &&
            type in setOf("text", "image", "voice", "video", "audio", "file", "poll")

    /** createdAt in epoch milliseconds; 0 when absent or unreadable. */
    @OptIn(ExperimentalTime::class)
    fun timestamp(): Long = createdAt?.let { runCatching { Instant.parse(it).toEpochMilliseconds() }.getOrNull() } ?: 0L
}
