/*
 * Describes one staff member's settings as a serializable value whose fields all have defaults.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

/**
 * Keys missing from the input decode to these defaults instead of failing.
 */
@Serializable
data class StaffMe(
    val on: Boolean = false,
    val role: String? = null,
    val name: String? = null,
    val can: StaffCan = StaffCan(),
    val timeZone: String? = null,
    val tzOffset: Int? = null,
    val currency: String? = null,
    val saleDetail: String? = null
)
