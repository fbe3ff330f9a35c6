/*
 * Serializable channel string, defaulting to app, plus an optional at string that may be null.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable
data class WaLastFrom(
    val channel: String = "app",
    val at: String? = null,
)
