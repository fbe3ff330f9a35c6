package com.selvario.audio

/** A sleep timer. */
data class AudioSleep(
    val endAtMs: Long = 0,
    val endOfTrack: Boolean = false,
)
