/*
 * Serializable body wrapping a list of AudioProgressItem entries sent together as one batch.
 */
package com.selvario.audio

import kotlinx.serialization.Serializable

@Serializable
data class AudioProgressBody(val items: List<AudioProgressItem>)
