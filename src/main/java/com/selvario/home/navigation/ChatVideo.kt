/*
 * Serializable data wrapping one required url string.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class ChatVideo(val url: String)
