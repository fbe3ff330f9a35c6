/*
 * Serializable result holding two flags and two integer counts.
 */
package com.selvario.reels

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any field is absent.
 */
@Serializable
data class ReelDone(
    val done: Boolean = false,
    val counted: Int = 0,
    val removed: Boolean = false,
    val gone: Int = 0,
)
