package com.selvario.chat.office

import kotlinx.serialization.Serializable

/**
 * The WhatsApp reply window of a conversation: [open] tells whether it is open,
 * and [closesAt] when it runs out, if known.
 */
@Serializable
data class WaWindow(
    val open: Boolean = false,
    val closesAt: String? = null,
)
