package com.selvario.audio

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** A bus for requests to open an item's audio. */
object AudioEvents {
    /**
     * With no replay, a request emitted while nobody collects is lost. Beyond four buffered for a
     * slow collector, tryEmit fails.
     */
    private val mutableRequests = MutableSharedFlow<AudioItemRequest>(extraBufferCapacity = 4)
    val requests: SharedFlow<AudioItemRequest> = mutableRequests.asSharedFlow()

    fun request(itemId: String, title: String?) {
        // The tryEmit result is ignored, so a dropped request goes unreported.
        mutableRequests.tryEmit(AudioItemRequest(itemId, title))
    }

    /** The form the course detail screen calls: an item and its title. */
    fun emit(itemId: String, title: String?) = request(itemId, title)
}
