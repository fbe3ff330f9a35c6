/*
 * Serializable link whose absent fields decode as type NONE and null id, url and title.
 */
package com.selvario.reels

import kotlinx.serialization.Serializable

@Serializable
data class AppLink(
    val type: String = "NONE",
    val id: String? = null,
    val url: String? = null,
    val title: String? = null
)
