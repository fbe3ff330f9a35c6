package com.selvario.audio

/** Where playback is within the current track. */
data class AudioPosition(
    val positionMs: Long = 0,
    val durationMs: Long = 0,
) {
    /**
     * Zero duration gives 0. A position past the duration gives 1.
     */
    val progress: Float get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
}
