/*
 * Serializable conversation id with an optional lead and note, where each field takes its default
 * when absent.
 */
package com.selvario.chat.office

import com.selvario.chat.ChatLead
import kotlinx.serialization.Serializable

@Serializable
data class OfficeLeadEvent(
    val conversationId: String = "",
    val lead: ChatLead? = null,
    val note: OfficeNote? = null,
)
