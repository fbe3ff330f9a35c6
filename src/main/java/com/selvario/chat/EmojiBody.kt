/*
 * Serializable body carrying one emoji string, which may be null.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class EmojiBody(val emoji: String?)
