package com.selvario.chat

import kotlinx.serialization.Serializable

// ── Media ───────────────────────────────────────────────────────────────────

@Serializable
data class ChatMedia(
    val mime: String = "",
    val size: Long = 0,
    val width: Int? = null,
    val height: Int? = null,
    val durationMs: Long? = null,
    val url: String? = null,
    val localFile: String? = null,
    val name: String? = null,
    val thumbUrl: String? = null,
    val localThumb: String? = null,
    val preview: String? = null
)
