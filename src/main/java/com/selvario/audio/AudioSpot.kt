package com.selvario.audio

/** Where the audio entry points render right now. */
data class AudioSpot(val addTab: Boolean, val card: Boolean)
