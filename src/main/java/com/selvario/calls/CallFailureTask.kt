/*
 * Clears the give-up timer, then ends the step if it is still current and not yet connected.
 */
package com.selvario.calls

internal class CallFailureTask(private val context: CallContext, private val manager: CallManager) {
    suspend fun run() {
        context.giveUpTimer = null
        if (manager.getCurrentStep() === context && !context.isConnected) {
            manager.endCurrent(if (manager.getCallState().value?.sinceMs != null) "lost" else "failed")
        }
    }
}
