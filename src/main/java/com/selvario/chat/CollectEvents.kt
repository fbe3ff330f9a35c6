/*
 * Re-emits each store event into the same store, skipping ChatError events.
 */
package com.selvario.chat

/**
 * Typed Nothing because collecting never returns normally, only by cancellation or exception.
 */
suspend fun collectEvents(store: ChatStore): Nothing = store.events.collect { event ->
    if (event is ChatError) return@collect
    store.emit(event)
}
