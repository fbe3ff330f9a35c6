/*
 * Serializable notice with title, text, image and button; absent strings decode as empty and an
 * absent link as null.
 */
package com.selvario.reels

import kotlinx.serialization.Serializable

@Serializable
data class ReelNotice(
    val title: String = "",
    val text: String = "",
    val image: String = "",
    val button: String = "",
    val link: AppLink? = null,
)
