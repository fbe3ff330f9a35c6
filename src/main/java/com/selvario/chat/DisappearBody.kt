/*
 * Serializable body carrying a seconds count as a Long, with no default, so it is required.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class DisappearBody(val seconds: Long)
