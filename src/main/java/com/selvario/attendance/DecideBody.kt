/*
 * Serializable body with a required action and an optional note defaulting to null.
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

@Serializable
data class DecideBody(val action: String, val note: String? = null)
