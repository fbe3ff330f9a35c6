/*
 * Suspends for delayMs, then starts the store's outbox flush; cancellation during the wait skips
 * the flush.
 */
package com.selvario.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class DelayedRefresh(private val delayMs: Long, private val store: ChatStore) {
    suspend fun flushAfterDelay(scope: CoroutineScope) {
        delay(delayMs)
        store.startOutboxFlush()
    }
}
