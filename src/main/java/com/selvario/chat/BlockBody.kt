/*
 * Serializable body holding one required flag, blocked, with no default value.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class BlockBody(val blocked: Boolean)
