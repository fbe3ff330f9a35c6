/*
 * Holds one decoded audio item and reshapes it into either a playback object or a book view.
 */
package com.selvario.audio

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a field yields that default, such as
 * allowed false, urlKind "hls" or speed 1.0.
 */
@Serializable
data class AudioItemView(
    val item: AudioItemInfo? = null,
    val kind: String = "track",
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
    val pos: Int = 0,
    val speed: Double = 1.0,
    val book: AudioBook? = null,
    val parts: List<AudioTrack> = emptyList(),
    val access: AudioAccess? = null,
) {
    /**
     * Copies only the playback fields; courseId is read from item and is null when item is null,
     * while kind, book, parts and access are dropped.
     */
    fun toAudioPlay() = AudioPlay(
        allowed = allowed, reason = reason, message = message, course = course, track = track,
        url = url, urlKind = urlKind, encrypted = encrypted, keyBundle = keyBundle,
        itemId = itemId, courseId = item?.courseId, pos = pos, speed = speed,
    )

    // Only a short summary; track and book are shown by their identifiers.
    override fun toString() =
        "AudioItemView(kind=$kind, allowed=$allowed, reason=$reason, track=${track?.id}, book=${book?.id})"

    /**
     * A null access becomes a new AudioAccess(), so the book view always gets one, while book and
     * itemId pass through as they are, even when null.
     */
    fun toAudioBookView() = AudioBookView(book, parts, access ?: AudioAccess(), itemId)
}
