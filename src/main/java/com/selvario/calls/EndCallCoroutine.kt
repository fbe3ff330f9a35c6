package com.selvario.calls

internal class EndCallCoroutine(
    private val context: CallManager2.CallContext,
    private val manager: CallManager2
) {

    suspend fun invokeWith() {
        context.remoteDescription = null
        // The session ends only while this context is still the current step and has never
        // connected.
        if (CallManager2.getCurrentStep(manager) == context && !context.isConnected) {
            CallManager2.endSessionStep(manager, context)
        }
    }
}
