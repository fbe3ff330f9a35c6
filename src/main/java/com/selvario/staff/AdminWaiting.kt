/*
 * Serializable count with optional oldest text; absent keys decode to defaults.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

@Serializable
data class AdminWaiting(
    val count: Int = 0,
    val oldest: String? = null,
)
