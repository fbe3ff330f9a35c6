/*
 * Serializable wrapper for one text value, which takes its default when absent from input.
 */
package com.selvario.chat.ai

import kotlinx.serialization.Serializable

@Serializable data class AiDelta(val text: String = "")
