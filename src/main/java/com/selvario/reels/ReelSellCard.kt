/*
 * Serializable sale card whose every field has a default, so input lacking a key still decodes,
 * with kind "course" and price null.
 */
package com.selvario.reels

import kotlinx.serialization.Serializable

@Serializable
data class ReelSellCard(
    val kind: String = "course",
    val id: String = "",
    val title: String = "",
    val subtitle: String = "",
    val image: String = "",
    val price: ReelPrice? = null,
    val owned: Boolean = false,
)
