package com.selvario.calls

/** Current audio route plus the routes available to switch to. */
public data class AudioRoutes(
    val current: AudioRoute = AudioRoute.EARPIECE,
    val available: List<AudioRoute> = listOf(AudioRoute.EARPIECE, AudioRoute.SPEAKER),
    val bluetoothName: String? = null,
)
