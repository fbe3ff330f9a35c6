/*
 * Forwards every chat update emitted by a flow straight to the manager's onRealtimeUpdate, without
 * filtering.
 */
package com.selvario.calls

import kotlinx.coroutines.flow.FlowCollector
import search2.ChatUpdate

internal class ChatUpdateCollector(private val manager: CallManager) : FlowCollector<ChatUpdate> {
    override suspend fun emit(value: ChatUpdate) {
        manager.onRealtimeUpdate(value)
    }
}
