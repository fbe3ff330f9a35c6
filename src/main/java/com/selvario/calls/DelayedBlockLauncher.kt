/*
 * Waits timeMillis, then launches block as a separate coroutine on the manager's scope.
 */
package com.selvario.calls

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class DelayedBlockLauncher(
    private val timeMillis: Long,
    private val manager: CallManager,
    private val block: suspend () -> Unit
) {
    suspend fun run() {
        delay(timeMillis)
        // run returns without waiting for block to finish.
        manager.getScope().launch {
            ScopedBlockRunner(block).run(this)
        }
    }
}
