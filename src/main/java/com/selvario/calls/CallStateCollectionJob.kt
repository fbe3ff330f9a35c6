/*
 * Collects the owner's call-state flow, passing each event through SelectedCallCollector for this
 * context.
 */
package com.selvario.calls

internal class CallStateCollectionJob(private val context: CallContext, private val manager: CallManager) {
    suspend fun run() {
        context.owner.observeCallState().collect(SelectedCallCollector(manager, context))
    }
}
