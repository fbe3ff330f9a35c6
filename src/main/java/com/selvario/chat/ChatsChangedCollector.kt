package com.selvario.chat

import iS.h

private class ChatsChangedCollector(private val store: ChatStore) :
    h<List<ChatSummary>> {
    override suspend fun emit(value: List<ChatSummary>) {
        onChatsChanged(value)
    }
    /**
     * The emitted list is ignored; any change only triggers an outbox flush.
     */
    suspend fun onChatsChanged(list: List<ChatSummary>) {
        store.flushOutbox()
    }
}
