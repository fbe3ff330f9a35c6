/*
 * Serializable route carrying a required bookId and an itemId that defaults to null.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class AudioBookRoute(val bookId: String, val itemId: String? = null)
