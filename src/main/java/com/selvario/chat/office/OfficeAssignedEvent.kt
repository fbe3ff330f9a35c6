/*
 * Serializable record of a conversation being assigned: who got it, who assigned it, whether
 * automatic, when, and an optional note.
 */
package com.selvario.chat.office

import com.selvario.chat.ChatAssignee
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any key, leaving an empty id,
 * nulls or false.
 */
@Serializable
data class OfficeAssignedEvent(
    val conversationId: String  = "",
    val assignedTo:     ChatAssignee? = null,
    val by:             ChatAssignee? = null,
    val auto:           Boolean       = false,
    val at:             String?       = null,
    val note:           OfficeNote?   = null,
)
