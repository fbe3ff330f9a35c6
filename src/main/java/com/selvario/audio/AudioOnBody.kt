/*
 * Serializable single required on flag; kotlinx decoding fails when the key is absent.
 */
package com.selvario.audio

import kotlinx.serialization.Serializable

@Serializable
data class AudioOnBody(
    val on: Boolean
)
