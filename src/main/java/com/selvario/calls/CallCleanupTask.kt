package com.selvario.calls

internal class CallCleanupTask(private val context: CallContext, private val manager: CallManager) {
    suspend fun run() {
        // Cleared before finishStep, so the description is already null when it runs.
        context.ringTimer = null
        manager.finishStep(context)
    }
}
