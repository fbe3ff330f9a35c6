/*
 * Serializable option record; every field has a default, so absent keys still decode.
 */
package com.selvario.reels

import kotlinx.serialization.Serializable

@Serializable
data class ReelOption(
    val id: String = "",
    val text: String = "",
    val image: String? = null,
)
