/*
 * Adapts a CallTransport to the CallEngine interface. It builds and answers offers, tunes each
 * local SDP for Opus, queues remote ICE candidates until a remote description is set, and turns
 * transport callbacks into CallEvent values on one shared flow. The constructor registers this
 * object as the transport listener, and close() detaches it and releases the transport. After the
 * first connection, a coroutine on scope polls link stats, and recordStats folds each sample into
 * the running loss, jitter, bitrate and path figures that quality reports and that drive bitrate
 * choice. All of this state lives in plain mutable fields that the suspend calls, the listener
 * callbacks and the polling coroutine all use.
 */
package com.selvario.calls

import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * clock supplies the millisecond timestamps used for setup time. statsIntervalMillis is both the
 * polling delay and the divisor for the bitrate that each stats sample derives.
 */
@Suppress("LongParameterList")
class CallConnection(
    private val transport: CallTransport,
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val clock: () -> Long = { nowMillis() },
    private val statsIntervalMillis: Long = 2_000L,
    private val gatherTimeoutMillis: Long = 3_500L,
    private val callIdProvider: () -> String = { "unknown" }
) : CallEventListener, CallEngine {

    private val enabled = true
    // tryEmit never suspends. With no replay, events emitted while nobody collects are lost, and
    // if the 256-slot buffer is full for a slow collector, tryEmit returns false and that event is
    // dropped.
    private val events =
        MutableSharedFlow<CallEvent>(extraBufferCapacity = 256)

    override val isConnected: Boolean get() = enabled

    override fun observeCallState(): Flow<CallEvent> = events

    private var audioProfile: AudioProfile = AudioProfile()
    private var iceServers: List<IceServer> = emptyList()
    private var relayOnly: Boolean = false
    private var iceReady: Boolean = false
    // The list is replaced rather than cleared, so flushPending can iterate a detached list while
    // new candidates go into a fresh one.
    private var pendingCandidates: MutableList<IceCandidate> = mutableListOf()
    // A new deferred is made on each configure, so a new gathering round waits for its own
    // completion signal instead of one left over from an earlier round.
    private var gatherDeferred: CompletableDeferred<Unit> = CompletableDeferred()
    private var statsJob: Job? = null
    private var micMuted: Boolean = false
    private var held: Boolean = false
    private var isDisposed: Boolean = false

    // 0 means no timestamp has been taken yet, and setupMs stays null until one is.
    private var offerSentAt: Long = 0L
    private var connectedAt: Long = 0L
    private var appliedKbps: Int = 0
    private var lastStats: LinkStats? = null
    // qCount and qSum count and sum the per-interval loss percentages from recordStats, so their
    // ratio gives the average loss.
    private var qCount: Int = 0
    private var qSum: Double = 0.0
    private var jitterSumMs: Double = 0.0
    private var jitterN: Int = 0
    private var maxJitterMs: Double = 0.0
    private var lastPathRelay: Boolean? = null
    private var lastPairType: String? = null
    private var bitrateKbps: Double = 0.0

    init {
        // Set first so that transport callbacks reach this object before any offer or answer is
        // made.
        transport.listener = this
    }

    // With a non-null config it stores the servers, relay-only mode when the policy is "relay",
    // the audio profile and the first server name. With null it keeps the earlier settings and
    // only resets the ICE state and pushes the servers again.
    private suspend fun configure(ice: IceConfig?) {
        if (ice != null) {
            iceServers = ice.iceServers
            relayOnly = ice.policy == "relay"
            audioProfile = ice.audio
            selectedServer = ice.servers.firstOrNull()
        }
        iceReady = false
        pendingCandidates = mutableListOf()
        gatherDeferred = CompletableDeferred()
        transport.updateIceServers(iceServers, relayOnly)
        // Checked after the servers are pushed, so a connection that is already closed releases
        // the transport and fails with CallException instead of going on.
        if (isDisposed) {
            transport.release()
            throw CallException("failed", "closed")
        }
        // Re-sends the stored mute and hold flags after each reconfiguration.
        applyMuteState()
    }

    private fun applyMuteState() {
        // Holding also mutes the mic. With micMuted false and held true, setMuted(true) and
        // setHeld(true) are sent.
        transport.setMuted(micMuted || held)
        transport.setHeld(held)
    }

    private suspend fun describeAndGather(type: String, sdp: String, waitForCandidates: Boolean): String {
        val tuned = OpusSdpTuner.applyOpusFmtp(sdp, audioProfile)
        transport.setLocalDescription(type, tuned)
        if (waitForCandidates) {
            // Waits at most gatherTimeoutMillis (3,500 ms by default) for onGatheringComplete to complete
            // gatherDeferred. A timeout is not an error, and the tuned SDP is returned when
            // localSdp is null.
            withTimeoutOrNull(gatherTimeoutMillis) { gatherDeferred.await() }
            return transport.localSdp ?: tuned
        }
        return tuned
    }

    // Always fully reconfigures and makes a plain offer without ICE restart.
    override suspend fun createOffer(config: IceConfig, waitForCandidates: Boolean): String {
        configure(config)
        val sdp = transport.createOffer(iceRestart = false)
        return describeAndGather("offer", sdp, waitForCandidates)
    }

    // It updates the settings but keeps the earlier server name when the config lists none. Fresh,
    // or a closed connection, leads to a full configure and a plain offer. A pending local offer
    // is returned as it is. Otherwise the servers are reapplied and an ICE-restart offer is made.
    // It never waits for candidates.
    override suspend fun createRestartOffer(config: IceConfig, fresh: Boolean): String {
        if (config != null) {
            iceServers = config.iceServers
            relayOnly = config.policy == "relay"
            audioProfile = config.audio
            selectedServer = config.servers.firstOrNull() ?: selectedServer
        }
        val signaling = transport.signalingState
        val doRestart = !fresh && signaling != "closed"
        if (!doRestart) {
            configure(null)
        } else if (signaling == "have-local-offer") {
            return transport.localSdp ?: throw CallException("failed")
        } else {
            transport.applyIceServers(iceServers, relayOnly)
            iceReady = false
            pendingCandidates = mutableListOf()
        }
        val sdp = transport.createOffer(iceRestart = doRestart)
        val desc = describeAndGather("offer", sdp, false)
        return desc
    }

    // offerSentAt is stamped when the offer arrives, so on the answering side setupMs runs from
    // here until connected. Candidates sent with the offer are added before the answer is made.
    override suspend fun createAnswer(
        offerSdp: String,
        candidates: List<IceCandidate>,
        config: IceConfig,
        waitForCandidates: Boolean
    ): String {
        configure(config)
        offerSentAt = clock()
        transport.setRemoteDescription("offer", offerSdp)
        iceReady = true
        pendingCandidates.addAll(candidates)
        flushPending()
        val sdp = transport.createAnswer()
        return describeAndGather("answer", sdp, waitForCandidates)
    }

    // Candidates queued before the restart are discarded. Only a fresh request or a closed
    // connection forces a full reconfigure.
    override suspend fun answerRestartOffer(
        offerSdp: String,
        fresh: Boolean,
        config: IceConfig
    ): String {
        if (config != null) {
            iceServers = config.iceServers
            relayOnly = config.policy == "relay"
            selectedServer = config.servers.firstOrNull() ?: selectedServer
        }
        pendingCandidates = mutableListOf()
        if (fresh || transport.signalingState == "closed") {
            configure(null)
        }
        try {
            transport.setRemoteDescription("offer", offerSdp)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Retry once on a freshly configured connection
            configure(null)
            transport.setRemoteDescription("offer", offerSdp)
        }
        // Candidates that arrive after this point are added at once by addIceCandidates.
        iceReady = true
        val sdp = transport.createAnswer()
        val desc = describeAndGather("answer", sdp, false)
        return desc
    }

    // Does nothing until a remote description is set. A candidate the transport rejects is skipped
    // so the rest still get added, but cancellation still propagates.
    private suspend fun flushPending() {
        if (!iceReady) return
        val toAdd = pendingCandidates
        pendingCandidates = mutableListOf()
        for (c in toAdd) {
            try {
                transport.addIceCandidate(c)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
            }
        }
    }

    override suspend fun addIceCandidates(candidates: List<IceCandidate>) {
        if (isDisposed) return
        pendingCandidates.addAll(candidates)
        flushPending()
    }

    override suspend fun setRemoteDescription(sdp: String) {
        if (isDisposed) return
        // An answer is applied only while a local offer is pending; otherwise it is ignored
        // without error.
        if (transport.signalingState != "have-local-offer") return
        // Kept if already set, so the time is never reset, not even across restarts.
        if (offerSentAt == 0L) offerSentAt = clock()
        transport.setRemoteDescription("answer", sdp)
        iceReady = true
        flushPending()
    }

    // The flag is stored even after close, but the transport is no longer touched.
    override fun setMicMuted(muted: Boolean) {
        micMuted = muted
        if (!isDisposed) applyMuteState()
    }

    override fun setHeld(value: Boolean) {
        held = value
        if (!isDisposed) applyMuteState()
    }

    override val quality: CallQuality?
        get() {
            // Null until the first connection. For example, jitter samples of 12.4 and 15.0 ms
            // average to 13.7 and round to 14.0. Loss samples of 1.0, 0.0 and 2.35 average to
            // 1.1167 and report 1.1.
            if (connectedAt == 0L) return null
            val jitter = if (jitterN > 0) kotlin.math.round(jitterSumMs / jitterN) else null
            val lossPct = if (qCount > 0) roundLoss(qSum / qCount) else null
            val jitterBufferDelayMs = if (qCount > 0) kotlin.math.round(maxJitterMs) else null
            val avgBitrateKbps = bitrateKbps.takeIf { it > 0.0 }
            // Clamped at zero, so a clock going backwards yields 0 rather than a negative setup
            // time.
            val setupMs =
                if (offerSentAt > 0L)
                    (connectedAt - offerSentAt).coerceAtLeast(0L).toDouble()
                else null
            return CallQuality(
                jitterMs = jitter,
                lossPct = lossPct,
                kbps = avgBitrateKbps,
                setupMs = setupMs,
                relay = lastPathRelay,
                path = lastPairType,
                server = selectedServer
            )
        }

    // The first server name from the latest config. The restart paths keep the earlier one when
    // the config lists none.
    private var selectedServer: String? = null

    override fun close() {
        // Repeated calls return early. Detaching the listener stops later callbacks, and any
        // release failure is swallowed.
        if (isDisposed) return
        isDisposed = true
        statsJob?.cancel()
        statsJob = null
        transport.listener = null
        runCatching { transport.release() }
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        if (isDisposed) return
        // Blank candidate strings are dropped, and each candidate is emitted as its own one-item
        // batch.
        if (candidate.candidate.isBlank()) return
        events.tryEmit(CallEvent.Candidates(listOf(candidate)))
    }

    override fun onGatheringComplete() {
        // Completes whichever deferred is current. Completing it again has no effect.
        gatherDeferred.complete(Unit)
    }

    override fun onConnectionState(state: String) {
        if (isDisposed) return
        when (state) {
            "connected", "completed" -> {
                // Later connected or completed states, such as after an ICE restart, only re-emit
                // Connected. The timestamp, start bitrate and polling stay from the first time.
                // States other than the four handled are ignored.
                if (connectedAt != 0L) {
                    events.tryEmit(CallEvent.Connected)
                    return
                }
                connectedAt = clock()
                applyBitrate(audioProfile.startKbps)
                startStats()
                events.tryEmit(CallEvent.Connected)
            }

            "failed" -> events.tryEmit(CallEvent.Lost(failed = true))
            "disconnected" -> events.tryEmit(CallEvent.Lost(failed = false))
        }
    }

    private fun applyBitrate(kbps: Int) {
        // Skips the transport call when the rate is unchanged. appliedKbps starts at 0, so the
        // first nonzero rate is always applied.
        if (kbps == appliedKbps) return
        appliedKbps = kbps
        // appliedKbps is already updated, so a rate that the transport failed to set is not
        // retried until the rate changes.
        runCatching { transport.setBitrate(kbps) }
    }

    private fun startStats() {
        // Cancels any earlier loop so that only one poller runs.
        statsJob?.cancel()
        statsJob =
            scope.launch {
                // Polls every statsIntervalMillis until close() cancels the job or disposal is seen.
                // Stats failures are swallowed so polling continues.
                while (true) {
                    delay(statsIntervalMillis)
                    if (isDisposed) return@launch
                    runCatching {
                        transport.getCallStats()?.let {
                            recordStats(it, statsIntervalMillis)
                        }
                    }
                }
            }
    }

    // Counters are cumulative, so it works on deltas from the previous sample. The first sample
    // only sets the baseline: loss is null and no bitrate is computed. For example, lost 10 and
    // received 990 followed by lost 15 and received 1,485 gives 5 and 495, so loss = 500 / 500 =
    // 1.0%. Negative deltas clamp to 0.
    fun recordStats(cur: LinkStats, intervalMillis: Long) {
        val prev = lastStats
        lastStats = cur
        val dLost = (cur.packetsLost - (prev?.packetsLost ?: cur.packetsLost)).coerceAtLeast(0)
        val dReceived =
            (cur.packetsReceived -
                (prev?.packetsReceived ?: cur.packetsReceived))
                .coerceAtLeast(0)
        val lossPct =
            when {
                prev == null -> null
                dLost + dReceived > 0 -> dLost * 100.0 / (dLost + dReceived)
                else -> 0.0
            }
        // Bytes times 8 over milliseconds is bits per millisecond, which equals kbps. For example,
        // 5,000 bytes in 2,000 ms gives 40,000 / 2,000 = 20 kbps.
        if (prev != null && intervalMillis > 0L) {
            bitrateKbps = kotlin.math.round(
                ((cur.bytesSent - prev.bytesSent).coerceAtLeast(0) * 8.0) /
                    intervalMillis.toDouble()
            )
        }
        if (lossPct != null) {
            qCount++
            qSum += lossPct
            // Each loss sample lets OpusSdpTuner choose a new rate from the audio profile, which
            // applyBitrate skips if it is unchanged.
            val picked = OpusSdpTuner.pickBitrate(lossPct, audioProfile)
            applyBitrate(picked)
        }
        cur.jitterMs?.let {
            jitterSumMs += it
            jitterN++
        }
        cur.jitterBufferDelayMs?.let {
            if (it > maxJitterMs) maxJitterMs = it
        }
        cur.relay?.let {
            // Sticky: once any sample reports relay, it stays true. The pair type follows the
            // latest sample that reports relay.
            lastPathRelay = lastPathRelay == true || it
            lastPairType = cur.path
        }
        // Emitted for every sample, including the first, whose loss is null.
        events.tryEmit(
            CallEvent.Stats(
                rttMs = cur.rttMs?.let { kotlin.math.round(it).toInt() },
                lossPct = lossPct?.let { roundLoss(it) },
                relay = cur.relay
            )
        )
    }

    // Rounds to one decimal with kotlin.math.round, which rounds ties to even. For example, 1.26
    // becomes 1.3, but 0.25 becomes 2.5, which rounds to 2.0, giving 0.2.
    private fun roundLoss(value: Double): Double = kotlin.math.round(value * 10) / 10

    companion object {
        /**
         * Default clock: epoch milliseconds from kotlin.time.Clock, which needs the opt-in.
         */
        @OptIn(ExperimentalTime::class)
        private fun nowMillis(): Long =
            Clock.System.now().toEpochMilliseconds()
    }
}
