/*
 * Bundles whether audio play is allowed, and why, with the stream URL and kind, encryption key
 * bundle, ids, position and speed in one serializable value.
 */
package com.selvario.audio

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input missing fields decodes as not allowed, with reason "", kind
 * "hls", position 0 and speed 1.0.
 */
@Serializable
data class AudioPlay(
    val allowed: Boolean = false,
    val reason: String = "",
    val message: String? = null,
    val course: AudioCourse? = null,
    val track: AudioTrack? = null,
    val url: String? = null,
    val urlKind: String = "hls",
    val encrypted: Boolean = false,
    val keyBundle: String? = null,
    val itemId: String? = null,
    val courseId: String? = null,
    val pos: Int = 0,
    val speed: Double = 1.0,
) {
    // Leaves the URL, key bundle and ids out of the string form.
    override fun toString(): String =
        "AudioPlay(allowed=$allowed, reason=$reason, track=${track?.title}, urlKind=$urlKind, encrypted=$encrypted)"
}
