package com.selvario.calls

import kotlinx.serialization.Serializable

/** A note attached to a call. */
@Serializable
data class CallNote(
    val id: String = "",
    val by: String = "",
    val name: String = "",
    val text: String = "",
    val at: String? = null,
)
