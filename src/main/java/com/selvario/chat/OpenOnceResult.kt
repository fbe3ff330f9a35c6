package com.selvario.chat

import kotlinx.serialization.Serializable

/**
 * Fields missing from the payload take these defaults, so only url is required.
 */
@Serializable
data class OpenOnceResult(
    val url: String,
    val mime: String = "",
    val width: Int? = null,
    val height: Int? = null,
    val durationMs: Long? = null,
    /** How long the URL stays valid. */
    val expiresIn: Int = 300,
)
