/*
 * Passes each call event to advanceStep, dropping events that arrive once this context is no
 * longer the current step.
 */
package com.selvario.calls

import kotlinx.coroutines.flow.FlowCollector

internal class SelectedCallCollector(
    private val manager: CallManager,
    private val context: CallContext
) : FlowCollector<CallEvent> {
    override suspend fun emit(value: CallEvent) {
        if (manager.getCurrentStep() === context) manager.advanceStep(context, value)
    }
}
