/*
 * Serializable item reference; if kind is missing when decoded it becomes "course", and missing id
 * or title become empty strings.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatLeadItem(
    val kind: String = "course",
    val id: String = "",
    val title: String = ""
)
