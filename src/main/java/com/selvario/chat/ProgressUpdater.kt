/*
 * Downloads a target into a sink through the store's API and publishes that item's progress into a
 * shared map flow, writing only when the whole percent changes.
 */
package com.selvario.chat

import kotlinx.io.RawSink

internal class ProgressUpdater(
    private val store: ChatStore,
    private val target: String,
    private val item: ChatItem
) {
    var downloaded: Boolean = false
    /**
     * Starting at -1 means the first callback, even at 0%, is always published.
     */
    private var progress: Int = -1

    suspend operator fun invoke(sink: RawSink) {
        // The flag holds what downloadFile returns once it finishes.
        downloaded = store.api.downloadFile(target, sink) { value ->
            applyProgress(store, item, value)
        }
    }

    private fun applyProgress(
        store: ChatStore,
        item: ChatItem,
        fraction: Float,
    ) {
        // toInt truncates, so a fraction of 0.426 gives 42, stored as 0.42f.
        val percent = (fraction * 100).toInt()
        if (percent != progress) {
            progress = percent
            val progressFlow = store._uploadProgressFlow
            // Retry until the map update is applied atomically.
            do {
                val current = progressFlow.value
            } while (!progressFlow.compareAndSet(current, current + (item.key() to percent / 100.0f)))
        }
    }
}
