package com.selvario.calls

import dispatch.AppDispatchers
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import search2.ChatUpdate

/** One negotiation of one call: its engine, the signals for it and the timers that end or restart it. */
class CallContext(val callId: String, val owner: CallEngine) {
    val signals = Channel<CallSignalEvent>(Channel.UNLIMITED)
    /** Ring timer: the call is given up as unanswered when it fires. */
    var ringTimer: Job? = null
    /** Restart timer: negotiation starts again when it fires before the call connects. */
    var restartTimer: Job? = null
    /** Give-up timer: the call ends as lost (or failed) when it fires before the call connects. */
    var giveUpTimer: Job? = null
    @Volatile var isConnected: Boolean = false
    var attempts: Int = 0
    internal val jobs = mutableListOf<Job>()
}

/**
 * Runs this device's calls: places, rings, answers, declines and ends them through [api], drives the
 * engine's negotiation with timers that restart it or give it up, takes signals from the realtime
 * channel, publishes the live call, and retries hangups and quality reports that did not get through.
 */
class CallManager(
    val api: CallApi,
    private val getPref: (String) -> String?,
    private val putPref: (String, String?) -> Unit,
    private val getCurrentStudentId: () -> String?,
    private val appName: String,
    private val isDebug: () -> Boolean,
) {
    /** This device's id for calls, kept in the preferences. */
    val sessionId: String = getPref(DEVICE_KEY) ?: CallFormatter.randomId().also { putPref(DEVICE_KEY, it) }

    private val scope = CoroutineScope(SupervisorJob() + AppDispatchers.dispatcher())
    private val json = Json { ignoreUnknownKeys = true }
    private val callState = MutableStateFlow<LiveCall?>(null)
    private val _notice = MutableStateFlow<CallNotice?>(null)
    /** The last thing to tell the user about a call that could not go on. */
    val notice: StateFlow<CallNotice?> = _notice.asStateFlow()
    @Volatile private var step: CallContext? = null
    @Volatile private var ice: IceConfig = IceConfig()
    private var heartbeat: Job? = null
    private var requestSender: suspend (String, String?) -> Unit = NoOpStringPairLambda()
    private val pendingHangups = ConcurrentHashMap<String, String>()
    private val pendingQuality = ConcurrentHashMap<String, CallQuality>()

    /** Negotiation and retry timings, in milliseconds. */
    var restartAfterMs: Long = 6_000L
    var giveUpAfterMs: Long = 20_000L
    var heartbeatMs: Long = 10_000L
    var retryMs: Long = 3_000L

    fun getScope(): CoroutineScope = scope
    fun getCurrentStep(): CallContext? = step
    fun getCallState(): StateFlow<LiveCall?> = callState.asStateFlow()
    fun getPendingHangups(): Map<String, String> = pendingHangups
    fun getPendingQualityIds(): Collection<String> = pendingQuality.keys
    fun getRequestSender(): suspend (String, String?) -> Unit = requestSender

    /** Follows the realtime channel ([updates]) and the system call service's commands; [sender] makes realtime requests. */
    fun start(updates: Flow<ChatUpdate>, sender: (suspend (String, String?) -> Unit)? = null) {
        sender?.let { requestSender = it }
        scope.launch { updates.collect(ChatUpdateCollector(this@CallManager)) }
        scope.launch { CallServices.backend.stateFlow.collect(HandleCollector(this@CallManager)) }
    }

    fun stop() = scope.cancel()

    // ── Placing and answering ──────────────────────────────────────────────

    /** Places a call to a user, or to a conversation, or (with neither) to the office. */
    suspend fun place(toUserId: String?, conversationId: String?, channel: String = "app"): LiveCall? {
        if (callState.value?.isActive == true) return refuse("on_call", null)
        val engine = CallServices.engine
        (api.fetchIceConfig() as? CallResult.Success)?.let { ice = it.value }
        val offer = try { engine.createOffer(ice, true) } catch (e: Exception) { engine.close(); return refuse(reasonOf(e), null) }
        when (val r = api.startCall(toUserId, conversationId, channel, CallFormatter.randomId(), sessionId, offer)) {
            is CallResult.Failure -> { engine.close(); return refuse(r.code, r.message, r.into, r.canAsk) }
            is CallResult.Success -> {
                r.value.ice?.let { ice = it }
                val view = r.value.call
                val live = LiveCall(view, CallDirection.CALLER, CallState.OUTGOING, view.to.name, view.to.avatar, view.to.office)
                callState.value = live
                val ctx = CallContext(view.id, engine)
                begin(ctx)
                val ringMs = view.ringUntil?.let { java.time.Instant.parse(it).toEpochMilli() - now() } ?: 45_000L
                ctx.ringTimer = later(ringMs.coerceAtLeast(0)) { RingTimeoutTask(ctx, this).run() }
                return live
            }
        }
    }

    private suspend fun answer(callId: String) {
        val live = callState.value?.takeIf { it.callId == callId && it.role == CallDirection.CALLEE && it.phase == CallState.PREPARING } ?: return
        val signal = (api.fetchCall(callId) as? CallResult.Success)?.value?.signal
        val engine = CallServices.engine
        // Subscribed before answering: the engine's events keep no replay, and it may connect while answering.
        val ctx = CallContext(callId, engine)
        begin(ctx)
        val sdp = try { engine.createAnswer(signal?.offer ?: "", signal?.candidates.orEmpty(), ice, true) } catch (e: Exception) {
            step = null; ctx.jobs.forEach { it.cancel() }; engine.close(); refuse(reasonOf(e), null); return
        }
        when (val r = api.answerCall(callId, sessionId, sdp)) {
            is CallResult.Success -> {
                r.value.ice?.let { ice = it }; update { it.copy(call = r.value.call, phase = CallState.CONNECTING) }
                if (ctx.isConnected) advanceStep(ctx, CallEvent.Connected) else armTimers(ctx)
            }
            is CallResult.Failure -> { refuse(r.code, r.message); close(ctx, live.call.copy(state = "ended")) }
        }
    }

    /** Registers this device's VoIP push token (bundle: the app name; sandbox in debug builds). */
    suspend fun registerVoip(token: String): CallResult<CallDone> = api.registerVoipToken(sessionId, token, appName, isDebug())

    // ── The step and its timers ────────────────────────────────────────────

    private fun begin(ctx: CallContext) {
        step = ctx
        ctx.jobs += scope.launch(start = CoroutineStart.UNDISPATCHED) { CallStateCollectionJob(ctx, this@CallManager).run() }
        ctx.jobs += scope.launch { ChannelEventLoop(ctx, this@CallManager).run() }
    }

    private fun later(ms: Long, block: suspend () -> Unit): Job = scope.launch { DelayedBlockLauncher(ms, this@CallManager, block).run() }

    private fun armTimers(ctx: CallContext) {
        ctx.restartTimer?.cancel(); ctx.giveUpTimer?.cancel()
        ctx.restartTimer = later(restartAfterMs) { RestartTimerTask(ctx, this).run() }
        ctx.giveUpTimer = later(giveUpAfterMs) { CallFailureTask(ctx, this).run() }
    }

    /** The ring timer fired: a call still unanswered ends as such. */
    suspend fun onRingTimeout(ctx: CallContext) {
        if (step === ctx && callState.value?.phase == CallState.OUTGOING) hangup(ctx, "no_answer")
    }

    /** Starts negotiation again for a call that has not (re)connected. */
    fun restartSession(ctx: CallContext) {
        val live = callState.value ?: return
        scope.launch { RestartCallCoroutine(live, this@CallManager, ctx, ctx.callId, ctx.attempts > 0).invokeWith() }
    }

    /** Ends the current step's call with [reason] ("lost", "failed", ...). */
    fun endCurrent(reason: String): Job = scope.launch { step?.let { hangup(it, reason) } }

    suspend fun endSessionStep(ctx: CallContext) = hangup(ctx, "hangup")

    /** The caller's side of a restart: a new offer (a fresh connection when [restart]) sent as a signal. */
    suspend fun sendRestartOffer(ctx: CallContext, callId: String, restart: Boolean) {
        ctx.attempts += 1
        ctx.restartTimer?.cancel()
        ctx.restartTimer = later(restartAfterMs) { RestartTimerTask(ctx, this).run() }
        val offer = ctx.owner.createRestartOffer(ice, restart)
        endIfOver(callId, api.sendSignal(callId, sessionId, "offer", SignalData(sdp = offer, fresh = true.takeIf { restart })))
    }

    /** A signal the server refuses because the call is over ends the call here too. */
    suspend fun endIfOver(callId: String, result: CallResult<CallDone>) {
        if (result !is CallResult.Failure || result.code != "over") return
        val ctx = step?.takeIf { it.callId == callId } ?: return
        (api.fetchCall(callId) as? CallResult.Success)?.let { close(ctx, it.value.call) }
    }

    /** What the engine reports for the current step. */
    suspend fun advanceStep(ctx: CallContext, event: CallEvent) {
        when (event) {
            CallEvent.Connected -> {
                ctx.isConnected = true
                // The callee's answer is not through yet: it connects once the answer is.
                if (callState.value?.phase == CallState.PREPARING) return
                val first = callState.value?.sinceMs == null
                ctx.restartTimer?.cancel(); ctx.giveUpTimer?.cancel()
                update { it.copy(phase = CallState.ACTIVE, sinceMs = it.sinceMs ?: now()) }
                if (first) {
                    (api.markConnected(ctx.callId) as? CallResult.Success)?.let { r -> update { it.copy(call = r.value.call) } }
                    startHeartbeat(ctx)
                }
            }
            is CallEvent.Lost -> {
                ctx.isConnected = false
                update { it.copy(phase = CallState.RECONNECTING) }
                armTimers(ctx)
            }
            CallEvent.NetworkChanged -> restartSession(ctx)
            is CallEvent.Candidates ->
                endIfOver(ctx.callId, api.sendSignal(ctx.callId, sessionId, "candidates", SignalData(candidates = event.list)))
            is CallEvent.Stats ->
                update { it.copy(level = CallFormatter.qualityFor(event.rttMs, event.lossPct) ?: it.level, relay = event.relay ?: it.relay) }
        }
    }

    /** A signal from the other side for the current step. */
    suspend fun processEvent(ctx: CallContext, signal: CallSignalEvent) {
        val data = signal.data
        when (signal.kind) {
            "answer" -> data.sdp?.let { ctx.owner.setRemoteDescription(it) }
            "candidates" -> data.candidates?.let { ctx.owner.addIceCandidates(it) }
            "offer" -> data.sdp?.let {
                val answer = ctx.owner.answerRestartOffer(it, data.fresh == true, ice)
                endIfOver(ctx.callId, api.sendSignal(ctx.callId, sessionId, "answer", SignalData(sdp = answer)))
            }
            "restart" -> if (callState.value?.role == CallDirection.CALLER) sendRestartOffer(ctx, ctx.callId, data.fresh == true)
            "mute" -> update { it.copy(peerMuted = data.muted == true) }
        }
    }

    /** An in-call command from the user or the system call service. */
    suspend fun onCommand(command: CallCommand) {
        val ctx = step
        when (command) {
            is CallCommand.Answer -> answer(command.callId)
            is CallCommand.Decline -> {
                val live = callState.value?.takeIf { it.callId == command.callId && it.phase == CallState.PREPARING } ?: return
                val view = (api.declineCall(command.callId) as? CallResult.Success)?.value?.call ?: live.call.copy(state = "declined")
                callState.value = ended(live, view)
            }
            is CallCommand.End -> if (ctx?.callId == command.callId) hangup(ctx, "hangup")
            is CallCommand.Mute -> if (ctx?.callId == command.callId) {
                ctx.owner.setMicMuted(command.muted)
                update { it.copy(muted = command.muted) }
                endIfOver(ctx.callId, api.sendSignal(ctx.callId, sessionId, "mute", SignalData(muted = command.muted)))
            }
            is CallCommand.Hold -> if (ctx?.callId == command.callId) {
                ctx.owner.setHeld(command.held)
                update { it.copy(held = command.held) }
            }
        }
    }

    /** A realtime event: signals go to the current step, call changes to the live call. */
    suspend fun onRealtimeUpdate(update: ChatUpdate) {
        if (update is ChatUpdate.Ready) scope.launch { CallDeviceCoroutine(this@CallManager, sessionId).invokeWith() }
        if (update !is ChatUpdate.Event) return
        when (update.type) {
            "calls.signal" -> {
                val signal = json.decodeFromString(CallSignalEvent.serializer(), update.payload)
                val ctx = step
                if (ctx != null && ctx.callId == signal.callId && signal.from != sessionId) ctx.signals.trySend(signal)
            }
            "calls.update" -> onCallView(json.decodeFromString(CallView.serializer(), update.payload))
        }
    }

    private suspend fun onCallView(view: CallView) {
        val live = callState.value
        if (live?.isActive != true && view.state == "ringing" && view.to.userId == getCurrentStudentId()) {
            callState.value = LiveCall(view, CallDirection.CALLEE, CallState.PREPARING, view.from.name, view.from.avatar, view.from.office)
            (api.ringCall(view.id, sessionId) as? CallResult.Success)?.value?.let { r -> r.ice?.let { ice = it } }
            return
        }
        if (live == null || live.callId != view.id || !live.isActive) return
        val ctx = step?.takeIf { it.callId == view.id }
        when {
            !view.isLive -> if (ctx != null) close(ctx, view) else callState.value = ended(live, view)
            live.phase == CallState.OUTGOING && view.answeredAt != null -> {
                update { if (it.phase == CallState.OUTGOING) it.copy(call = view, phase = CallState.CONNECTING) else it.copy(call = view) }
                ctx?.takeIf { !it.isConnected }?.let { armTimers(it) }
            }
            else -> update { it.copy(call = view) }
        }
    }

    // ── Ending and retries ─────────────────────────────────────────────────

    private suspend fun hangup(ctx: CallContext, reason: String) {
        if (step !== ctx) return
        pendingHangups[ctx.callId] = reason
        val result = api.hangupCall(ctx.callId, reason)
        settleHangup(ctx.callId, reason, 0, result)
        val local = callState.value?.call?.copy(state = if (reason == "no_answer") "missed" else "ended", endReason = reason)
        close(ctx, (result as? CallResult.Success)?.value?.call ?: local ?: return)
    }

    /** Sends a pending hangup again. */
    fun resendHangup(key: String, value: String, attempt: Int): Job =
        scope.launch { settleHangup(key, value, attempt, api.hangupCall(key, value)) }

    private fun settleHangup(key: String, value: String, attempt: Int, result: CallResult<CallOne>) {
        if (result is CallResult.Failure && result.code == "network" && attempt < MAX_RETRIES) {
            later(retryMs) { RetryIfKeyPresentTask(this, key, value, attempt).run() }
        } else pendingHangups.remove(key)
    }

    /** Sends a pending quality report (again). */
    fun sendQuality(key: String, attempt: Int): Job = scope.launch {
        val report = pendingQuality[key] ?: return@launch
        val result = api.reportQuality(key, report)
        if (result is CallResult.Failure && result.code == "network" && attempt < MAX_RETRIES) {
            later(retryMs) { RetryIfPendingTask(this@CallManager, key, attempt).run() }
        } else pendingQuality.remove(key)
    }

    private fun startHeartbeat(ctx: CallContext) {
        heartbeat?.cancel()
        heartbeat = scope.launch {
            while (isActive && step === ctx) {
                delay(heartbeatMs)
                val beat = (api.sendHeartbeat(ctx.callId) as? CallResult.Success)?.value ?: continue
                if (beat.state !in CallView.ACTIVE_STATES) close(ctx, beat.call ?: callState.value?.call?.copy(state = beat.state) ?: return@launch)
            }
        }
    }

    private fun close(ctx: CallContext, view: CallView) {
        synchronized(this) { if (step !== ctx) return; step = null }
        listOf(ctx.ringTimer, ctx.restartTimer, ctx.giveUpTimer, heartbeat).forEach { it?.cancel() }
        ctx.owner.quality?.let { pendingQuality[ctx.callId] = it; sendQuality(ctx.callId, 0) }
        ctx.owner.close()
        ctx.signals.close()
        callState.value?.let { callState.value = ended(it, view) }
        ctx.jobs.forEach { it.cancel() }
    }

    private fun ended(live: LiveCall, view: CallView): LiveCall {
        val reason = CallFormatter.endReasonFor(view, live.role)
        val seconds = if (view.durationSec > 0) view.durationSec else live.sinceMs?.let { ((now() - it) / 1000).toInt() } ?: 0
        return live.copy(call = view, phase = CallState.ENDED, end = reason, endText = CallFormatter.describeEnd(reason, seconds))
    }

    private fun refuse(code: String, detail: String?, into: String? = null, canAsk: Boolean? = null): LiveCall? {
        _notice.update { CallNotice((it?.seq ?: 0) + 1, CallFormatter.failureMessage(code, detail), code, into, canAsk) }
        return null
    }

    private fun reasonOf(e: Exception): String = when (e) {
        is CancellationException -> throw e
        is CallsNotInBuildException -> "not_in_build"
        is CallException -> e.code
        else -> "failed"
    }

    private fun update(change: (LiveCall) -> LiveCall) = callState.update { it?.let(change) }

    private fun now(): Long = System.currentTimeMillis()

    private companion object {
        const val DEVICE_KEY = "call_device_id"
        const val MAX_RETRIES = 3
    }
}
