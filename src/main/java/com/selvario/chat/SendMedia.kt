/*
 * Serializable media description in which key is required, and every other field decodes as null
 * when absent.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class SendMedia(
    val key: String,
    val width: Int? = null,
    val height: Int? = null,
    val durationMs: Long? = null,
    val name: String? = null,
    val thumbKey: String? = null,
    val preview: String? = null,
)
