/*
 * Serializable body with one sequence number, seq, which may be null.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable data class PinMessageBody(val seq: Long?)
