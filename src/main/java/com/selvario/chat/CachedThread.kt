/*
 * Serializable cache of one thread's messages, peer read and delivered sequence marks, and sync
 * position.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

/**
 * Absent fields decode with hasOlder true and each Long as 0.
 */
@Serializable
data class CachedThread(
    val messages: List<ChatMessage>,
    val hasOlder: Boolean = true,
    val peerReadSeq: Long = 0L,
    val peerDeliveredSeq: Long = 0L,
    val savedAt: Long = 0L,
    val syncedSeq: Long = 0L,
)
