/*
 * Serializable flags whose missing keys decode to defaults: each is off except comments.
 */
package com.selvario.reels

import kotlinx.serialization.Serializable

@Serializable
data class ReelSwitches(
    val on: Boolean = false,
    val learn: Boolean = false,
    val ads: Boolean = false,
    val comments: Boolean = true,
)
