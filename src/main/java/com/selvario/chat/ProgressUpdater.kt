package com.selvario.chat

import kotlin.jvm.internal.Ref

internal class ProgressUpdater(
    private val flagRef: Ref.BooleanRef,
    private val store: ChatStore,
    private val chatId: String,
    private val progress: Ref.IntRef,
    private val item: ChatItem
) {
    suspend operator fun invoke(scope: jh.k) {
        // The flag holds what uploadData returns once it finishes.
        flagRef.element = store.api.uploadData(chatId = chatId, scope = scope) { value ->
            applyProgress(progress, store, item, value)
        }
    }

    private fun applyProgress(
        progress: Ref.IntRef,
        store: ChatStore,
        item: ChatItem,
        f: Float,
    ) {
        // Truncates to whole percent: 0.376 becomes 37.
        val i = (f * 100).toInt()
        // Only a change in whole percent publishes, so small steps cause no update.
        if (i != progress.element) {
            progress.element = i
            val progressFlow = store._uploadProgressFlow
            // Retry until the map update is applied atomically.
            do {
                val current = progressFlow.c()
            } while (!progressFlow.a(current, current + (item.key() to i / 100.0f)))
        }
    }
}
