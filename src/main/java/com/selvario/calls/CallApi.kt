package com.selvario.calls

/**
 * Call-endpoint surface the SDK builds against; the concrete backend satisfies this. Every method
 * returns a typed [CallResult].
 */
public interface CallApi {

    // ── Capability / config ────────────────────────────────────────────────────
    /** Fetches the call configuration. */
    public suspend fun fetchCallConfig(): CallResult<CallConfig>
    /** Fetches the ICE configuration. */
    public suspend fun fetchIceConfig(): CallResult<IceConfig>
    /** Fetches the active calls. */
    public suspend fun fetchActiveCall(): CallResult<CallActive>
    /** Reachability for one callee. */
    public suspend fun fetchCallWays(toUserId: String?, conversationId: String?): CallResult<CallWays>

    // ── Call creation ──────────────────────────────────────────────────────────
    /** Creates a call. */
    public suspend fun startCall(
        toUserId: String?, conversationId: String?, channel: String?,
        clientId: String, deviceId: String, sdp: String?,
    ): CallResult<CallStarted>

    // ── Per-call ───────────────────────────────────────────────────────────────
    /** Full call detail. */
    public suspend fun fetchCall(callId: String): CallResult<CallOne>
    public suspend fun ringCall(callId: String, deviceId: String): CallResult<CallRing>
    /**
     * Unlike startCall, where sdp may be null, answering must carry an SDP; ringing and answering
     * are both tied to a deviceId.
     */
    public suspend fun answerCall(callId: String, deviceId: String, sdp: String): CallResult<CallAnswered>
    /**
     * fetchCall, declineCall, hangupCall and markConnected all yield the same CallOne shape.
     */
    public suspend fun declineCall(callId: String): CallResult<CallOne>
    public suspend fun hangupCall(callId: String, reason: String): CallResult<CallOne>
    /** Relays one signalling envelope. */
    public suspend fun sendSignal(callId: String, deviceId: String, type: String, data: SignalData): CallResult<CallDone>
    public suspend fun markConnected(callId: String): CallResult<CallOne>
    /**
     * The heartbeat is keyed by callId alone, with no deviceId.
     */
    public suspend fun sendHeartbeat(callId: String): CallResult<CallBeat>
    /**
     * Quality reports return the generic CallDone result, as sendSignal does.
     */
    public suspend fun reportQuality(callId: String, report: CallQuality): CallResult<CallDone>

    // ── Listing / APNS ─────────────────────────────────────────────────────────
    /** The per-user call history, paged (cursor + limit). */
    public suspend fun fetchCallHistory(filter: String, cursor: String?, limit: Int): CallResult<CallHistoryPage>
    /** Registers a VoIP push token for a device. */
    public suspend fun registerVoipToken(
        deviceId: String, voipToken: String, bundleId: String?, sandbox: Boolean,
    ): CallResult<CallDone>
}
