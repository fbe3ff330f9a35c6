/*
 * Shared string event bus: emit pushes events, and consumers read them through readOnlyEvents.
 */
package app.events

import app.channels.BufferedChannels
import app.channels.EventChannel
import app.channels.ReadOnlyEventChannel

object EventBus {

    private val events: EventChannel<String> = BufferedChannels.createEventChannel<String>(extraBufferCapacity = 4)

    val readOnlyEvents: ReadOnlyEventChannel<String> = events

    fun emit(event: String) {
        // The result of trySend is not checked.
        events.trySend(event)
    }

}
