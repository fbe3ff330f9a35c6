package com.selvario.calls

import kotlinx.serialization.Serializable

/** The list of active calls. */
@Serializable
data class CallActive(
    val calls: List<CallView> = emptyList(),
)
