/*
 * Serializable status: an on flag defaulting to false, plus an AttCan built by default.
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

@Serializable
data class AttStatus(
    val on: Boolean = false,
    val can: AttCan = AttCan()
)
