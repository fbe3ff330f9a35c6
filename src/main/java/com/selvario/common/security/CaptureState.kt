package com.selvario.common.security

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * App-level singleton exposing the current screen-recording state and a
 * stream of capture events.
 */
object CaptureState {

    // ── Recording state ────────────────────────────────────────────

    private val _isRecording: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /** Whether a screen recording is currently active. */
    val recordingFlow: StateFlow<Boolean> = _isRecording.asStateFlow()

    // ── Event stream ───────────────────────────────────────────────

    // Unbounded buffer so events sent before a collector starts are kept.
    private val eventChannel = kotlinx.coroutines.channels.Channel<CaptureEvent>(
        capacity = kotlinx.coroutines.channels.Channel.UNLIMITED,
    )

    /**
     * Fires when a capture event is detected.  Receive-side of an
     * internal Channel so that a collector still gets events that
     * were sent before it started observing.
     *
     * Prefer [recordingFlow] (a StateFlow) for the recording state —
     * this is only for the discrete event stream.
     */
    val eventFlow: Flow<CaptureEvent> = eventChannel.receiveAsFlow()
}
