package com.selvario.calls

internal class RingTimeoutTask(private val context: CallContext, private val manager: CallManager) {
    suspend fun run() {
        // Cleared before onRingTimeout, so the description is already null when it runs.
        context.ringTimer = null
        manager.onRingTimeout(context)
    }
}
