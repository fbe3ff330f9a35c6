/*
 * One page of office conversations, with optional paging cursor, counts and sync token.
 */
package com.selvario.chat.office

import com.selvario.chat.ChatSummary
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to an empty list or null.
 */
@Serializable
data class OfficeListPage(
    val conversations: List<ChatSummary> = emptyList(),
    val nextCursor: String? = null,
    val counts: OfficeCounts? = null,
    val syncToken: String? = null,
)
