package com.selvario.chat

import kotlinx.serialization.Serializable

/**
 * Every field but id has a default, so decoding succeeds when a field is absent. Any type other
 * than exactly "group" or "channel", including an unknown one, makes isGroupOrChannel false.
 * isWhatsApp matches "whatsapp" case-sensitively in either channel or also. Sequence and unread
 * counters start at zero.
 */
@Serializable
data class ChatSummary(
    val id: String,
    val type: String = "direct",      // 'direct' | 'group' | 'channel'
    val title: String = "",
    val avatar: String? = null,
    val peerId: String? = null,
    val peerRole: String? = null,
    val lastMessage: ChatLastMessage? = null,
    val lastMessageAt: String? = null,
    val lastSeq: Long = 0,
    val lastReadSeq: Long = 0,
    val unread: Int = 0,
    val muted: Boolean = false,
    val memberCount: Int = 2,
    val myRole: String = "member",
    val canPost: Boolean = true,
    val source: ChatSource? = null,
    val guest: ChatGuestBadge? = null,
    val pinned: Boolean = false,
    val blocked: String? = null,
    val peerReadSeq: Long = 0,
    val peerDeliveredSeq: Long = 0,
    val disappearSeconds: Long = 0,
    val mentioned: Boolean = false,
    val markedUnread: Boolean = false,
    val archived: Boolean = false,
    val pinnedMessage: ChatPinned? = null,
    val theme: String? = null,
    val quizOn: Boolean = false,
    val office: Boolean = false,
    val assignedTo: ChatAssignee? = null,
    val assignedAt: String? = null,
    val waitingSince: String? = null,
    val lead: ChatLead? = null,
    // tags: the chat's label chips.
    // channel: originating messaging channel, e.g. 'whatsapp', or null.
    val tags: List<String> = emptyList(),
    val channel: String? = null,
    /** 'whatsapp' when the conversation also spans WhatsApp. Null otherwise. */
    val also: String? = null,
) {
    /** Group or channel. */
    val isGroupOrChannel: Boolean get() = type == "group" || type == "channel"

    /** True when this chat originated from or spans WhatsApp. */
    val isWhatsApp: Boolean get() = channel == "whatsapp" || also == "whatsapp"
}
