package com.selvario.calls

import kotlinx.coroutines.flow.FlowCollector

/**
 * Every command reaches onCommand; no current-step check is made here.
 */
internal class HandleCollector(private val manager: CallManager) : FlowCollector<CallCommand> {
    override suspend fun emit(value: CallCommand) {
        manager.onCommand(value)
    }
}
