package com.selvario.calls

/** An audio output route for a call. */
public enum class AudioRoute { EARPIECE, SPEAKER, BLUETOOTH, WIRED }
