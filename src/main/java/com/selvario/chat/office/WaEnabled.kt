/*
 * Serializable wrapper for a single on flag, which defaults to false.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable
data class WaEnabled(val on: Boolean = false)
