/*
 * Holds a serializable kind, id, title, amount and optional at value; the defaults fill in any
 * keys missing when it is decoded.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatLeadBought(
    val kind: String = "",
    val id: String = "",
    val title: String = "",
    val amount: Double = 0.0,
    val at: String? = null
)
