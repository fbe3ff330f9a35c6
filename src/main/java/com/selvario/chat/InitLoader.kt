/*
 * Each invoke suspends until the store's chat-list refresh returns.
 */
package com.selvario.chat

import kotlinx.coroutines.CoroutineScope

internal class InitLoader(private val store: ChatStore) {
    suspend operator fun invoke(scope: CoroutineScope) {
        store.refreshChatList()
    }
}
