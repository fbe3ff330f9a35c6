/*
 * Serializable follow-up for a conversation: a note plus optional recipient, time, lead and name.
 */
package com.selvario.chat.office

import com.selvario.chat.ChatLead
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys still decode.
 */
@Serializable
data class OfficeFollowUpEvent(
    val conversationId: String = "",
    val to: String? = null,
    val note: String = "",
    val at: String? = null,
    val lead: ChatLead? = null,
    val systemNote: OfficeNote? = null,
    val name: String? = null,
)
