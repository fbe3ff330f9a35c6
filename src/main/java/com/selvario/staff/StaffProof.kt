/*
 * Serializable proof record; attached defaults to false, and url and message to null.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

@Serializable
data class StaffProof(
    val attached: Boolean = false,
    val url: String? = null,
    val message: String? = null
)
