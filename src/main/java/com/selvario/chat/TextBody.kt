/*
 * Serializable body holding one text string, which must be present when decoding.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class TextBody(val text: String)
