/*
 * Serializable holder of lastReadSeq, which decodes as 0 when that field is absent.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatReadResult(
    val lastReadSeq: Long = 0L,
)
