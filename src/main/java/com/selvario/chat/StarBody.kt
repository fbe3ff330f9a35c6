/*
 * Serializable body carrying one required Boolean flag, starred, with no default.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class StarBody(val starred: Boolean)
