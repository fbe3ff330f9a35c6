/*
 * Serializable result with an optional conversation id that defaults to null when the field is
 * absent.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable
data class WaLinked(val conversationId: String? = null)
