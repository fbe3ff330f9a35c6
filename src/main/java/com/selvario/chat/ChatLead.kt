/*
 * Holds one chat's lead state as a serializable value, with defaults that describe a new, not yet
 * open lead.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills any missing key with it instead of failing.
 */
@Serializable
data class ChatLead(
    val stage: String = "new",
    val open: Boolean = false,
    val since: String? = null,
    val stageAt: String? = null,
    val followUpAt: String? = null,
    val followUpNote: String = "",
    val followUpBy: String? = null,
    val interestedIn: List<ChatLeadItem> = emptyList(),
    val lostReason: String? = null,
    val converted: ChatLeadBought? = null,
)
