package com.selvario.chat

import kotlinx.serialization.Serializable

/** Request body describing a file to request a ticket for. */
@Serializable
internal data class TicketBody(
    val clientId: String,
    val kind: String,
    val contentType: String,
    val size: Long,
)
