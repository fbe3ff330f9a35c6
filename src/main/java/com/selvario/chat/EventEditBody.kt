/*
 * Serializable body carrying event fields as strings; only endsAt accepts null.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class EventEditBody(
    val title: String,
    val startsAt: String,
    val endsAt: String?,
    val note: String,
    val place: String,
    val link: String,
)
