/*
 * Collects chat-list emissions; each one makes the store flush its outbox, and the list contents
 * are ignored.
 */
package com.selvario.chat

import kotlinx.coroutines.flow.FlowCollector

internal class ChatsChangedCollector(private val store: ChatStore) :
    FlowCollector<List<ChatSummary>> {
    override suspend fun emit(value: List<ChatSummary>) {
        onChatsChanged(value)
    }
    suspend fun onChatsChanged(list: List<ChatSummary>) {
        store.flushOutbox()
    }
}
