/*
 * Serializable record describing one live class, with no behaviour of its own.
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any key.
 */
@Serializable
data class LiveClass(
    val id: String = "",
    val title: String = "",
    val scheduledAt: String? = null,
    val durationMin: Int = 0,
    val minutes: Int = 0,
    val status: String = "none",
    val running: Boolean = false,
)
