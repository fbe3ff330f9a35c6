/*
 * Serializable body with one deleteChat flag, which has no default and must be present.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ClearBody(val deleteChat: Boolean)
