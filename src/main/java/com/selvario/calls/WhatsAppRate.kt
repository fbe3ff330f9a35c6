/*
 * Serializable per-minute rate with currency; both fields have defaults, so either may be omitted.
 */
package com.selvario.calls

import kotlinx.serialization.Serializable

@Serializable
data class WhatsAppRate(
    val perMinute: Double = 0.0,
    val currency: String = "",
)
