package com.selvario.chat

import kotlinx.serialization.Serializable

/// Optional offer attached to a card.
@Serializable
data class ChatCardOffer(
    val price: Double = 0.0,
    val endsAt: String? = null,
    val label: String? = null,
)
