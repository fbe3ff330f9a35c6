package com.selvario.chat

/** State of one chat thread: loaded items, paging flags, peer receipts, typing and sync markers. */
data class ChatThread(
    val items: List<ChatItem> = emptyList(),
    val loaded: Boolean = false,
    val loadingOlder: Boolean = false,
    val hasOlder: Boolean = true,
    /** Last seq the peer has viewed / received here. */
    val peerReadSeq: Long = 0,
    val peerDeliveredSeq: Long = 0,
    private val typingUntil: Long = 0,
    val error: String? = null,
    /** Seq up to which the local history is synced. */
    val syncedSeq: Long = 0,
) {
    /**
     * Items with seq 0 or less are skipped; this gives the first positive seq, or 0 when none
     * exists.
     */
    val firstSeq: Long get() = items.firstOrNull { it.message.seq > 0 }?.message?.seq ?: 0
    /**
     * Same rule from the end: the last positive seq, or 0.
     */
    val lastSeq: Long get() = items.lastOrNull { it.message.seq > 0 }?.message?.seq ?: 0

    /** The effective synced marker: the persisted seq, or the first loaded message's seq. */
    val resolvedSyncedSeq: Long get() = if (syncedSeq > 0) syncedSeq else firstSeq
}
