/*
 * Serializable streak record of current and best counts, both starting at zero.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatStreak(val current: Int = 0, val best: Int = 0)
