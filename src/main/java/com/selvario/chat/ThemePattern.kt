/*
 * Serializable pattern settings where only size is required and the other fields take their
 * defaults when absent.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ThemePattern(
    val size: Float,
    val stroke: Float = 1.2f,
    val fill: Boolean = false,
    val items: List<ThemePatternItem> = emptyList()
)
