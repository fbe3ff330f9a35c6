/*
 * Serializable event payload in which only startsAt is required; absent text fields decode as
 * empty strings and endsAt as null.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class SendEvent(
    val startsAt: String,
    val endsAt: String? = null,
    val note: String = "",
    val place: String = "",
    val link: String = "",
)
