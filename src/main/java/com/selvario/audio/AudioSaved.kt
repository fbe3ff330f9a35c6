package com.selvario.audio

import kotlinx.serialization.Serializable

/**
 * When the input has no saved field, decoding gives a count of zero.
 */
@Serializable
data class AudioSaved(val saved: Int = 0)
