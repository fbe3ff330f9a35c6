package com.selvario.calls

/**
 * WebRTC transport port: ICE server setup, SDP offer/answer exchange,
 * remote ICE candidates, call controls, stats and teardown.
 */
public interface CallTransport {
    /**
     * Nullable, so the engine may run with no listener attached.
     */
    public var listener: CallEventListener?

    // SDP lifecycle
    public suspend fun updateIceServers(servers: List<IceServer>, restart: Boolean)

    /** Non-suspending variant of [updateIceServers]. */
    public fun applyIceServers(servers: List<IceServer>, restart: Boolean)

    /**
     * iceRestart is the WebRTC offer option that requests fresh ICE credentials instead of reusing
     * the current ones.
     */
    public suspend fun createOffer(iceRestart: Boolean): String

    public suspend fun createAnswer(): String

    public suspend fun setRemoteDescription(type: String, sdp: String)

    public suspend fun setLocalDescription(type: String, sdp: String)

    /** Feeds a remote ICE candidate into the peer connection. */
    public suspend fun addIceCandidate(candidate: IceCandidate)

    public val localSdp: String?

    public val remoteSdp: String?

    /** The WebRTC signalling state, e.g. "stable", "have-local-offer" or "closed". */
    public val signalingState: String

    // Controls
    public fun setMuted(muted: Boolean)

    public fun setHeld(held: Boolean)

    /**
     * Sets the audio send bitrate, in kbps.
     */
    public fun setBitrate(kbps: Int)

    public suspend fun getCallStats(): LinkStats?

    // Release (teardown)

    public fun release()
}
