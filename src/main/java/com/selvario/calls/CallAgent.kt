package com.selvario.calls

import kotlinx.serialization.Serializable

/** A user id and display name. */
@Serializable
data class CallAgent(
    val userId: String = "",
    val name: String = "",
)
