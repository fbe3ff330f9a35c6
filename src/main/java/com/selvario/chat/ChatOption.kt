/*
 * Serializable option holding text and a description that decodes to null when absent.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatOption(val text: String, val description: String? = null)
