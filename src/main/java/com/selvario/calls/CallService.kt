package com.selvario.calls

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** The voice-call engine. */
interface CallService {
    val stateFlow: Flow<CallCommand>

    val engineState: StateFlow<CallEngineState>

    /** Binds voice to a call. */
    fun bindView(view: CallView)

    /** Leaves a call. */
    fun unbindView(view: CallView)

    /**
     * Returns whether the engine could be prepared.
     */
    suspend fun prepare(): Boolean

    fun endCall(callId: String)

    fun setDevice(device: String)

    /**
     * Passes a signalling payload received for callId to the engine.
     */
    fun onSignal(callId: String, payload: String)

    /** Sets the audio observer. */
    fun setAudioObserver(observer: AudioObserver?)

    /** Whether calls are available. */
    val isAvailable: Boolean
}
