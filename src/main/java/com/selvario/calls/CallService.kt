package com.selvario.calls

import iS.M
import iS.g

/** The voice-call engine. */
interface CallService {
    val stateFlow: g<CallCommand>

    val engineState: M<CallEngineState>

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
