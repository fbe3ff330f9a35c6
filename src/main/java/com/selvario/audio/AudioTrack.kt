/*
 * Holds the serializable state of one audio track: catalogue details, listener progress and flags,
 * waveform peaks, marks, transcript cues and playback speed, with every field defaulted so that
 * missing keys still decode.
 */
package com.selvario.audio

import kotlinx.serialization.Serializable

/**
 * A single playable audio track.
 */
@Serializable
data class AudioTrack(
    val kind: String = "track",
    val id: String = "",
    val title: String = "",
    val author: String = "",
    val cover: String = "",
    val duration: Int = 0,
    val bookId: String? = null,
    val bookTitle: String? = null,
    val part: Int = 0,
    val free: Boolean = false,
    val plays: Int = 0,
    val hasTranscript: Boolean = false,
    val encrypted: Boolean = false,
    val pos: Int = 0,
    val done: Boolean = false,
    val fav: Boolean = false,
    val locked: Boolean = false,
    val narrator: String = "",
    val type: String = "book",
    val parts: Int = 0,
    val description: String = "",
    val peaks: List<Int> = emptyList(),
    val marks: List<AudioMark> = emptyList(),
    val transcript: String = "",
    val cues: List<AudioCue> = emptyList(),
    val speed: Double = 1.0,
) {
    /**
     * Reads kind, not type, so a default-built track is not a book even though type defaults to
     * "book".
     */
    val isBook: Boolean get() = kind == "book"
}
