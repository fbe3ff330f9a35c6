/*
 * Holds one optional URL decoded by kotlinx.serialization; an absent key decodes to null.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

@Serializable
data class StaffProofUrl(
    val url: String? = null,
)
