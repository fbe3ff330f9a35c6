/*
 * Groups StaffPayout items with a nullable next value and a currency string; missing keys take the
 * defaults.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

@Serializable
data class StaffPayouts(
    val items: List<StaffPayout> = emptyList(),
    val next: String? = null,
    val currency: String = ""
)
