/*
 * Holds one pause callback, replaced by each setCallback call, and a refresh flow that signal()
 * feeds; the callback and the flow are independent of each other.
 */
package com.selvario.audio

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Playback start announcements ([refresh]) and the callback that asks playback to pause. */
object AudioFocus {
    private val mutableRefresh = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val refresh: SharedFlow<Unit> = mutableRefresh.asSharedFlow()

    private var callback: (() -> Unit)? = null

    fun setCallback(callback: (() -> Unit)?) {
        this.callback = callback
    }

    fun invokeCallback() {
        callback?.invoke()
    }

    fun signal() {
        // With no collectors the signal is simply lost; tryEmit never suspends.
        mutableRefresh.tryEmit(Unit)
    }
}
