/*
 * Supplies a CallEngine that reports itself disconnected, emits no call events and exposes no
 * quality reading.
 */
package com.selvario.calls

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * This engine never connects: each call that must return SDP throws CallsNotInBuildException,
 * while setters and close do nothing.
 */
internal object NullCallEngine : CallEngine {
    override val isConnected: Boolean = false
    /**
     * emptyFlow completes at once without emitting, so collectors finish rather than suspend.
     */
    override fun observeCallState(): Flow<CallEvent> = emptyFlow()

    /**
     * Offer and answer paths throw before reading any argument, so config and waitForCandidates
     * have no effect.
     */
    override suspend fun createOffer(config: IceConfig, waitForCandidates: Boolean): String = throw CallsNotInBuildException()
    override suspend fun createAnswer(
        offerSdp: String,
        candidates: List<IceCandidate>,
        config: IceConfig,
        waitForCandidates: Boolean,
    ): String = throw CallsNotInBuildException()

    /**
     * Remote descriptions and candidates are accepted and dropped, so incoming signaling still
     * completes without error.
     */
    override suspend fun setRemoteDescription(sdp: String) = Unit
    override suspend fun addIceCandidates(candidates: List<IceCandidate>) = Unit
    override suspend fun createRestartOffer(config: IceConfig, fresh: Boolean): String = throw CallsNotInBuildException()
    override suspend fun answerRestartOffer(offerSdp: String, fresh: Boolean, config: IceConfig): String = throw CallsNotInBuildException()
    override fun setMicMuted(muted: Boolean) = Unit
    override fun setHeld(held: Boolean) = Unit
    override val quality: CallQuality? = null
    override fun close() = Unit
}
