package com.selvario.audio

/**
 * Resolved media (decoupled from any player). Cover art is a flat `cover` string; artist/album
 * are strings; skip seconds are carried per item.
 */
data class AudioMedia(
    val id: String,
    val url: String,
    val isHls: Boolean,
    val title: String,
    val author: String = "",
    val album: String = "",
    val cover: String = "",
    val durationMs: Long = 0L,
    val skipBackSec: Int = 10,
    val skipForwardSec: Int = 30,
    val key: AudioKey? = null,
)
