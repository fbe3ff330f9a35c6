/*
 * Runs a suspending block, then removes its key from the repository's in-flight collection even
 * when the block throws or is cancelled.
 */
package com.selvario.hr

import kotlinx.coroutines.CoroutineScope

internal class RemoveKeyAfterAction(
    private val repository: HrRepository,
    private val key: String,
    private val block: suspend () -> Unit,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        try {
            block()
        } finally {
            repository.inFlight.remove(key)
        }
    }
}
