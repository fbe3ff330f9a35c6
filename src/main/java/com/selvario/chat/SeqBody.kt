/*
 * Serializable body carrying one required Long field, seq, with no default.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class SeqBody(val seq: Long)
