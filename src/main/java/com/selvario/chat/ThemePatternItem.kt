/*
 * Serializable pattern entry where i, x and y are required and s, r and f take defaults when
 * missing.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ThemePatternItem(
    val i: String,
    val x: Float,
    val y: Float,
    val s: Float = 1.0f,
    val r: Float = 0f,
    val f: Boolean? = null
)
