/*
 * Serializable result holding disappearSeconds, which decodes as 0 when the field is absent.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class DisappearResult(
    val disappearSeconds: Long = 0,
)
