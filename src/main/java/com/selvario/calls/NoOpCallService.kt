package com.selvario.calls

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * No-op [CallService]: never connected, reports calls as unavailable and
 * ignores every request.
 */
internal object NoOpCallService : CallService, AudioObserver {
    /**
     * emptyFlow completes at once, so collectors of stateFlow finish without receiving any
     * command.
     */
    override val stateFlow: Flow<CallCommand> = emptyFlow()
    /**
     * Holds a default AudioRoutes() forever; nothing here ever emits another value.
     */
    override val engineState: StateFlow<AudioRoutes> = MutableStateFlow(AudioRoutes())

    override val isAvailable: Boolean get() = false

    /**
     * Always false, so a caller gating on availability never goes further through this object.
     */
    override suspend fun prepare(): Boolean = false

    // Intentionally empty.
    override fun bindView(view: CallView) {}

    override fun unbindView(view: CallView) {}

    override fun endCall(callId: String) {}

    override fun setDevice(device: String) {}

    override fun onSignal(callId: String, payload: String) {}

    override fun setAudioObserver(observer: AudioObserver?) {}

    override fun onStatus(status: String) {}

    override fun onTarget(target: String) {}

    override fun onError(code: String, message: String) {}

    override fun onRoute(route: AudioRoute) {}
}
