/*
 * Serializable list of quick replies; an absent field decodes to an empty list.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable
data class OfficeQuickReplies(
    val quickReplies: List<OfficeQuickReply> = emptyList()
)
