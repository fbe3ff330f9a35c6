/*
 * Serializable body carrying one required muted flag, which has no default.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class MuteBody(val muted: Boolean)
