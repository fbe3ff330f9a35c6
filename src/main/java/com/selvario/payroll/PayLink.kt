/*
 * Serializable link with a url, optional expiry, and minutes defaulting to 5.
 */
package com.selvario.payroll

import kotlinx.serialization.Serializable

@Serializable
data class PayLink(
    val url: String = "",
    val expiresAt: String? = null,
    val minutes: Int = 5,
)
