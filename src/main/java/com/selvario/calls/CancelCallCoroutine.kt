package com.selvario.calls

internal class CancelCallCoroutine(
    private val context: CallManager2.CallContext,
    private val manager: CallManager2
) {

    suspend fun invokeWith() {
        // Drops the local description, then finishes this context's step.
        context.localDescription = null
        CallManager2.finishStep(manager, context)
    }
}
