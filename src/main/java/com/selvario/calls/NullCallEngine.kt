package com.selvario.calls

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * This engine never connects: each call that must return SDP throws EngineUnavailableException,
 * while setters and close do nothing.
 */
internal object NullCallEngine : CallEngine2 {
    override var isConnected: Boolean = false
        private set
    /**
     * This flow completes at once without emitting, so collectors never receive an event.
     */
    override val callState: Flow<EngineEvent> = emptyFlow()

    override suspend fun createOffer(config: IceConfig, forceRelay: Boolean): String = throw EngineUnavailableException()
    override suspend fun createAnswer(
        offerSdp: String,
        remoteCandidates: List<IceCandidate>,
        config: IceConfig,
        forceRelay: Boolean,
    ): String = throw EngineUnavailableException()

    override suspend fun setRemoteDescription(sdp: String) = Unit
    override suspend fun addIceCandidates(candidates: List<IceCandidate>) = Unit
    override suspend fun createRestartOffer(config: IceConfig, forceRelay: Boolean): String = throw EngineUnavailableException()
    override suspend fun applyRestartAnswer(answerSdp: String, forceRelay: Boolean, config: IceConfig): String = throw EngineUnavailableException()
    override fun setMicMuted(muted: Boolean) = Unit
    override fun setCameraEnabled(enabled: Boolean) = Unit
    override fun getQuality(): CallQuality? = null
    override fun close() = Unit
}
