/*
 * Collects string-keyed maps of chat threads; emit delegates to onEntriesChanged, which hands each
 * map to the store's applyReadTimes.
 */
package com.selvario.chat

import kotlinx.coroutines.flow.FlowCollector

internal class EntriesChangedCollector(private val store: ChatStore) :
    FlowCollector<Map<String, ChatThread>> {
    override suspend fun emit(value: Map<String, ChatThread>) {
        onEntriesChanged(value)
    }

    suspend fun onEntriesChanged(map: Map<String, ChatThread>) {
        store.applyReadTimes(map)
    }

}
