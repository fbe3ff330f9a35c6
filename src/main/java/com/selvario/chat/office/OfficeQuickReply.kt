/*
 * Serializable quick reply; any absent id, shortcut or text field takes its default.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable
data class OfficeQuickReply(
    val id: String = "",
    val shortcut: String = "",
    val text: String = ""
)
