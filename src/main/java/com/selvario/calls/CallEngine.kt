package com.selvario.calls

import kotlinx.coroutines.flow.Flow

/** Engine contract; the concrete engine is supplied by [com.selvario.calls.CallServices]. */
interface CallEngine {
    val quality: CallQuality?
    val isConnected: Boolean
    fun observeCallState(): Flow<CallEvent>

    /** Returns the local SDP offer. */
    suspend fun createOffer(ice: IceConfig, waitForCandidates: Boolean): String
    /** Answers a remote offer using the given remote ICE candidates; returns the SDP answer. */
    suspend fun createAnswer(offerSdp: String, candidates: List<IceCandidate>, ice: IceConfig, waitForCandidates: Boolean): String
    /**
     * For answers to createOffer; restart answers go through answerRestartOffer.
     */
    suspend fun setRemoteDescription(answerSdp: String)
    /**
     * Takes a batch of candidates in one call.
     */
    suspend fun addIceCandidates(candidates: List<IceCandidate>)
    /** Creates a replacement offer; does not apply the answer. */
    suspend fun createRestartOffer(ice: IceConfig, fresh: Boolean): String
    /** Applies an answer to a restart offer. */
    suspend fun answerRestartOffer(offerSdp: String, fresh: Boolean, ice: IceConfig): String
    fun setMicMuted(muted: Boolean)
    fun setHeld(held: Boolean)
    fun close()
}
