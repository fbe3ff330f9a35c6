/*
 * Resends quality for key with attempt plus one, only if key is still pending.
 */
package com.selvario.calls

internal class RetryIfPendingTask(
    private val manager: CallManager,
    private val key: String,
    private val attempt: Int
) {
    suspend fun run() {
        if (manager.getPendingQualityIds().contains(key)) manager.sendQuality(key, attempt + 1)
    }
}
