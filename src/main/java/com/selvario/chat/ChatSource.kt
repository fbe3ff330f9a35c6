/*
 * Serializable pair of kind and id strings, compared by value as a data class.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatSource(val kind: String, val id: String)
