package com.selvario.calls

import kotlinx.coroutines.flow.FlowCollector

/**
 * Every command reaches handleState; no current-step check is made here.
 */
internal class HandleCollector(private val manager: CallManager) : FlowCollector<CallCommand> {
    override suspend fun emit(value: CallCommand) {
        manager.handleState(value)
    }
}
