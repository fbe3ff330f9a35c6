/*
 * Restarts a live call's connection according to its role: the caller sends a restart offer, and
 * the callee sends a restart signal.
 */
package com.selvario.calls

internal class RestartCallCoroutine(
    private val target: LiveCall,
    private val manager: CallManager,
    private val context: CallContext,
    private val dialed: String,
    private val restart: Boolean
) {

    suspend fun invokeWith() {
        if (target.role == CallDirection.CALLER) {
            manager.sendRestartOffer(context, dialed, restart)
        } else {
            context.attempts += 1
            // The fresh flag is true only when restart is set and null otherwise; endIfOver then
            // judges the reply.
            val response = manager.api.sendSignal(
                callId = dialed,
                deviceId = manager.sessionId,
                type = "restart",
                data = SignalData(fresh = true.takeIf { restart })
            )
            manager.endIfOver(dialed, response)
        }
    }
}
