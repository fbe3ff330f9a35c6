/*
 * Holds a serializable record of one chat's state: sequence counters, last message, unread count,
 * assignment, lead, channel and boolean flags.
 */
package com.selvario.chat.office

import com.selvario.chat.ChatAssignee
import com.selvario.chat.ChatLastMessage
import com.selvario.chat.ChatLead
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a field yields an empty id, zero
 * counters, nulls or false flags instead of failing.
 */
@Serializable
data class OfficeChange(
    val id: String = "",
    val lastSeq: Long = 0,
    val lastMessageAt: String? = null,
    val lastMessage: ChatLastMessage? = null,
    val lastReadSeq: Long = 0,
    val unread: Int = 0,
    val clearedSeq: Long = 0,
    val waitingSince: String? = null,
    val assignedTo: ChatAssignee? = null,
    val assignedAt: String? = null,
    val lead: ChatLead? = null,
    val pinned: Boolean = false,
    val archived: Boolean = false,
    val markedUnread: Boolean = false,
    val muted: Boolean = false,
    val channel: String? = null,
    val also: String? = null,
)
