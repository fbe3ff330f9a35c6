/*
 * Serializable wrapper holding a single image URL and nothing else.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class FullPhoto(
    val imageUrl: String,
)
