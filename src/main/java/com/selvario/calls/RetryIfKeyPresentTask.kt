/*
 * Resends a hangup with the next attempt number, but only while its key remains in pending
 * hangups.
 */
package com.selvario.calls

internal class RetryIfKeyPresentTask(
    private val manager: CallManager,
    private val key: String,
    private val value: String,
    private val attempt: Int
) {
    suspend fun run() {
        if (manager.getPendingHangups().containsKey(key)) manager.resendHangup(key, value, attempt + 1)
    }
}
