/*
 * Serializable price for a chat card; every field has a default, so absent keys still decode.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatCardPrice(
    val planId: String? = null,
    val planName: String? = null,
    val list: Double = 0.0,
    val sale: Double = 0.0,
    val free: Boolean = false,
    val currency: String = "NPR",
)
