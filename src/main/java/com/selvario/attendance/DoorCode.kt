/*
 * Serializable door-code record whose fields all have defaults, so missing keys still decode.
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

@Serializable
data class DoorCode(
    val code: String = "",
    val rotates: Boolean = false,
    val secondsLeft: Int? = null,
    val qr: String = ""
)
