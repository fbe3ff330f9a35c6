package com.selvario.chat

import api.ApiResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class RetryLoop(
    private val store: ChatStore,
    private val chatId: String
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        delay(350L)
        var nextDelay = 2_000L
        while (true) {
            // The loop ends once nothing is pending for chatId.
            val lastSeq =
                withContext(store.dispatcher) { store.pendingReads.remove(chatId) } ?: break
            val result = runCatching { store.api.markAsRead(chatId, lastSeq) }.getOrNull()
            // Put the seq back and back off when the call failed or may be retried.
            if (result == null || (result !is ApiResult.Success && store.isRetryable(result))) {
                withContext(store.dispatcher) {
                    // maxOf keeps any newer seq stored meanwhile rather than overwriting it.
                    store.pendingReads[chatId] =
                        maxOf(store.pendingReads[chatId] ?: 0L, lastSeq)
                }
                delay(nextDelay)
                // Waits 2s, 4s, 8s, 16s, then stays at 30s.
                nextDelay = minOf(nextDelay * 2, 30_000L)
            }
        }
    }

}
