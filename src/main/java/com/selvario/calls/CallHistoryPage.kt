package com.selvario.calls

import kotlinx.serialization.Serializable

/** Cursor-paged call history. */
@Serializable
data class CallHistoryPage(
    val calls: List<CallView> = emptyList(),
    val nextCursor: String? = null,
)
