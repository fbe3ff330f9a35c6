package com.selvario.chat

import kotlinx.serialization.Serializable

/** A structured event (date, place, link and response counts) carried by a chat message. */
@Serializable
data class ChatEvent(
    val note: String = "",
    val startsAt: String,
    val endsAt: String? = null,
    val place: String? = null,
    val link: String? = null,
    val cancelled: Boolean = false,
    val counts: List<Int> = listOf(0, 0, 0),
    val mine: List<Int>? = null,
) {
    /**
     * Empty, but it lets extension functions be declared on ChatEvent.Companion and called as
     * ChatEvent.name().
     */
    companion object
}
