/*
 * Pairs a count with a list of string ids; missing keys decode as zero and an empty list.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatArchivedInfo(
    val count: Int = 0,
    val ids: List<String> = emptyList(),
)
