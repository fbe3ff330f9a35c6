/*
 * When the timer fires, clears restartTimer and restarts the session if this step is still current
 * and unconnected.
 */
package com.selvario.calls

internal class RestartTimerTask(private val context: CallContext, private val manager: CallManager) {
    suspend fun run() {
        context.restartTimer = null
        if (manager.getCurrentStep() === context && !context.isConnected) {
            manager.restartSession(context)
        }
    }
}
