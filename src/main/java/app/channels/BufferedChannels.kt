package app.channels

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** Events read by whoever collects at the time. */
typealias ReadOnlyEventChannel<T> = SharedFlow<T>

/** Events to send without suspending. */
class EventChannel<T>(private val flow: MutableSharedFlow<T>) : SharedFlow<T> by flow {
    fun trySend(event: T): Boolean = flow.tryEmit(event)
}

object BufferedChannels {
    fun <T> createEventChannel(extraBufferCapacity: Int): EventChannel<T> =
        EventChannel(MutableSharedFlow(extraBufferCapacity = extraBufferCapacity))
}
