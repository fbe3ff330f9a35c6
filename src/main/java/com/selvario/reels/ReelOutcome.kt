/*
 * Serializable outcome record; all fields default, kind to message and link to null.
 */
package com.selvario.reels

import kotlinx.serialization.Serializable

@Serializable
data class ReelOutcome(
    val kind: String = "message",
    val message: String = "",
    val button: String = "",
    val link: AppLink? = null,
)
