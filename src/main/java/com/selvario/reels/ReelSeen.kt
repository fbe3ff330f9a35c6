/*
 * Serializable seen record where id and ms are required and done defaults to false.
 */
package com.selvario.reels

import kotlinx.serialization.Serializable

@Serializable
data class ReelSeen(
    val id: String,
    val ms: Long,
    val done: Boolean = false
)
