/*
 * Stand-in for the school's call service, which can't be had here: `v1/app/calls/...`, answered
 * from in-memory call records beside StubState. Both parties of a call read the same record; each
 * change one of them makes is pushed to the other over the chat realtime socket as `calls.update`
 * (the call as that user sees it), and signals (offer, answer, candidates, restart, mute) as
 * `calls.signal`. A student may call staff or the office (the office needs a member of staff
 * online); staff may call anyone; one live call at a time; [CallsStub.dailyLimit] calls a day.
 */
package stubs

import com.selvario.calls.AnswerBody
import com.selvario.calls.CallActive
import com.selvario.calls.CallAnswered
import com.selvario.calls.CallAnswerer
import com.selvario.calls.CallBeat
import com.selvario.calls.CallConfig
import com.selvario.calls.CallDone
import com.selvario.calls.CallGate
import com.selvario.calls.CallHistoryPage
import com.selvario.calls.CallOne
import com.selvario.calls.CallParty
import com.selvario.calls.CallQuality
import com.selvario.calls.CallRing
import com.selvario.calls.CallSignalEvent
import com.selvario.calls.CallSignalState
import com.selvario.calls.CallStarted
import com.selvario.calls.CallView
import com.selvario.calls.CallWay
import com.selvario.calls.CallWays
import com.selvario.calls.HangupBody
import com.selvario.calls.IceConfig
import com.selvario.calls.IceServer
import com.selvario.calls.SignalBody
import com.selvario.calls.SignalData
import com.selvario.calls.StartBody
import com.selvario.calls.VoipBody
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Collections
import java.util.WeakHashMap

class CallsStub(private val state: StubState) {
    class Call(var view: CallView, val caller: String, val callee: String, var signal: CallSignalState = CallSignalState()) {
        val devices = mutableMapOf<String, String>()
        val signals = mutableListOf<CallSignalEvent>()
        val quality = mutableListOf<CallQuality>()
        var beats = 0
    }

    val calls = LinkedHashMap<String, Call>()
    val voip = mutableMapOf<String, VoipBody>()
    var ringSeconds = 45
    var dailyLimit = 20

    fun party(uid: String): CallParty = state.user(uid).let {
        CallParty(userId = uid, name = it?.name ?: uid, role = it?.role, office = it != null && it.role != "student")
    }

    fun isStaff(uid: String) = state.user(uid)?.role.let { it != null && it != "student" }

    fun live(uid: String): Call? = calls.values.firstOrNull { it.view.isLive && (it.caller == uid || it.callee == uid) }

    /** Why [uid] can't call [to] (null: they can), as the service's refusal code. */
    fun refusal(uid: String, to: String?): String? = when {
        to == null -> "no_one"
        !isStaff(uid) && !isStaff(to) -> "calls_off"
        live(uid) != null -> "on_call"
        calls.values.count { it.caller == uid && it.view.startedAt?.startsWith(LocalDate.now(ZoneOffset.UTC).toString()) == true } >= dailyLimit -> "too_many"
        else -> null
    }

    /** The callee: the user, else the conversation's other member, else staff online (the office). */
    fun callee(uid: String, toUserId: String?, conversationId: String?): String? {
        toUserId?.let { return it }
        val chat = state.chat()
        if (conversationId != null) return synchronized(chat) { chat.convs[conversationId]?.members?.keys?.firstOrNull { it != uid } }
        return synchronized(chat) { chat.online.firstOrNull { it != uid && isStaff(it) } }
    }

    /** The call as [uid] sees it. */
    fun view(call: Call, uid: String): CallView =
        call.view.copy(direction = if (uid == call.caller) "out" else "in", mine = if (uid == call.caller) "a" else "b")

    fun ice(): IceConfig = IceConfig(kind = "p2p", iceServers = listOf(IceServer(listOf("stun:127.0.0.1:3478"))), ttlSec = 600, servers = listOf("local"))

    fun other(call: Call, uid: String) = if (uid == call.caller) call.callee else call.caller

    suspend fun pushUpdate(call: Call, to: String) =
        state.chat().push(listOf(to), "calls.update") { uid -> stubJson.encodeToJsonElement(CallView.serializer(), synchronized(this) { view(call, uid) }) }

    suspend fun pushSignal(call: Call, event: CallSignalEvent) {
        synchronized(this) { call.signals += event }
        state.chat().push(listOfNotNull(event.to), "calls.signal") { stubJson.encodeToJsonElement(CallSignalEvent.serializer(), event) }
    }
}

private val callStubs: MutableMap<StubState, CallsStub> = Collections.synchronizedMap(WeakHashMap())

/** The call service state kept beside this StubState. */
fun StubState.calls(): CallsStub = callStubs.getOrPut(this) { CallsStub(this) }

private fun now(): String = Instant.now().toString()

private suspend fun ApplicationCall.done(saved: Boolean = true) = ok(CallDone.serializer(), CallDone(ok = true, saved = saved))

/** The call in the path, if the caller is one of its parties; otherwise answers 404 and gives null. */
private suspend fun ApplicationCall.partyCall(stub: CallsStub): CallsStub.Call? {
    val call = synchronized(stub) { stub.calls[parameters["id"]] }
    if (call == null || (call.caller != user.id && call.callee != user.id)) { fail(HttpStatusCode.NotFound, "not_found", "No such call"); return null }
    return call
}

fun Route.callsRoutes(state: StubState) {
    val stub = state.calls()
    route("app/calls") {
        get("config") {
            val uid = call.user.id
            val staffOnline = synchronized(state.chat()) { state.chat().online.any { it != uid && stub.isStaff(it) } }
            call.ok(CallConfig.serializer(), CallConfig(on = true, me = uid, canCall = true, ringSeconds = stub.ringSeconds,
                office = CallGate(open = staffOnline, code = if (staffOnline) null else "no_one"),
                canCallStudents = stub.isStaff(uid), inTeam = stub.isStaff(uid), voip = true))
        }
        get("ice") { call.ok(IceConfig.serializer(), stub.ice()) }
        get("active") {
            val uid = call.user.id
            val mine = synchronized(stub) { stub.calls.values.filter { it.view.isLive && (it.caller == uid || it.callee == uid) }.map { stub.view(it, uid) } }
            call.ok(CallActive.serializer(), CallActive(mine))
        }
        get("options") {
            val uid = call.user.id
            val to = stub.callee(uid, call.parameters["toUserId"], call.parameters["conversationId"])
            val code = synchronized(stub) { stub.refusal(uid, to) }
            val app = CallWay(ok = code == null, code = code, message = if (code == null) null else "", toUserId = to)
            call.ok(CallWays.serializer(), CallWays(name = to?.let { state.user(it)?.name } ?: "Office", app = app,
                whatsapp = CallWay(ok = false, code = "calls_off", message = "")))
        }
        get("history") {
            val uid = call.user.id
            val filter = call.parameters["filter"] ?: "all"
            val limit = call.parameters["limit"]?.toIntOrNull() ?: 20
            val from = call.parameters["cursor"]?.toIntOrNull() ?: 0
            val all = synchronized(stub) {
                stub.calls.values.reversed().filter { it.caller == uid || it.callee == uid }
                    .filter { filter != "missed" || (it.callee == uid && it.view.state in setOf("missed", "cancelled", "busy")) }
                    .map { stub.view(it, uid) }
            }
            val page = all.drop(from).take(limit)
            call.ok(CallHistoryPage.serializer(), CallHistoryPage(page, (from + limit).takeIf { it < all.size }?.toString()))
        }
        post("devices/voip") {
            val body = call.receive<VoipBody>()
            synchronized(stub) { stub.voip[body.deviceId] = body }
            call.done()
        }
        post {
            val uid = call.user.id
            val body = call.receive<StartBody>()
            val to = stub.callee(uid, body.toUserId, body.conversationId)
            val created = synchronized(stub) {
                stub.refusal(uid, to)?.let { return@synchronized it }
                val id = "call-${stub.calls.size + 1}"
                val start = Instant.now()
                val view = CallView(id = id, channel = body.channel ?: "app", state = "ringing", conversationId = body.conversationId,
                    from = stub.party(uid), to = stub.party(to!!), startedAt = start.toString(),
                    ringUntil = start.plusSeconds(stub.ringSeconds.toLong()).toString(), peer = true)
                CallsStub.Call(view, uid, to, CallSignalState(offer = body.sdp, peerDevice = body.deviceId)).also {
                    it.devices[uid] = body.deviceId
                    stub.calls[id] = it
                }
            }
            if (created is String) return@post call.fail(if (created == "on_call") HttpStatusCode.Conflict else HttpStatusCode.Forbidden, created, "")
            created as CallsStub.Call
            stub.pushUpdate(created, created.callee)
            call.ok(CallStarted.serializer(), CallStarted(stub.view(created, uid), stub.ice()))
        }
        route("{id}") {
            get {
                val c = call.partyCall(stub) ?: return@get
                call.ok(CallOne.serializer(), synchronized(stub) { CallOne(stub.view(c, call.user.id), c.signal) })
            }
            post("ring") {
                val c = call.partyCall(stub) ?: return@post
                val uid = call.user.id
                val ring = synchronized(stub) {
                    val ringing = c.view.state == "ringing" && uid == c.callee
                    if (ringing && c.view.ringingAt == null) c.view = c.view.copy(ringingAt = now())
                    call.parameters["deviceId"]?.let { c.devices[uid] = it }
                    val left = c.view.ringUntil?.let { Instant.parse(it).toEpochMilli() - System.currentTimeMillis() } ?: 0
                    CallRing(ring = ringing, reason = if (ringing) null else "over", msLeft = left.coerceAtLeast(0), call = stub.view(c, uid), signal = c.signal, ice = stub.ice())
                }
                stub.pushUpdate(c, c.caller)
                call.ok(CallRing.serializer(), ring)
            }
            post("answer") {
                val c = call.partyCall(stub) ?: return@post
                val uid = call.user.id
                val body = call.receive<AnswerBody>()
                val ok = synchronized(stub) {
                    (c.view.state == "ringing" && uid == c.callee).also {
                        if (it) {
                            c.view = c.view.copy(state = "connecting", answeredAt = now(), answeredDevice = body.deviceId,
                                answeredBy = CallAnswerer(uid, stub.party(uid).name))
                            c.signal = c.signal.copy(answer = body.sdp)
                            c.devices[uid] = body.deviceId
                        }
                    }
                }
                if (!ok) return@post call.fail(HttpStatusCode.Conflict, "over", "")
                stub.pushSignal(c, CallSignalEvent(c.view.id, "answer", SignalData(sdp = body.sdp), body.deviceId, c.caller))
                stub.pushUpdate(c, c.caller)
                call.ok(CallAnswered.serializer(), CallAnswered(stub.view(c, uid), c.signal, stub.ice()))
            }
            post("decline") {
                val c = call.partyCall(stub) ?: return@post
                val uid = call.user.id
                val ok = synchronized(stub) {
                    (c.view.state == "ringing" && uid == c.callee).also { if (it) c.view = c.view.copy(state = "declined", endedAt = now()) }
                }
                if (!ok) return@post call.fail(HttpStatusCode.Conflict, "over", "")
                stub.pushUpdate(c, c.caller)
                call.ok(CallOne.serializer(), CallOne(stub.view(c, uid), c.signal))
            }
            post("hangup") {
                val c = call.partyCall(stub) ?: return@post
                val uid = call.user.id
                val reason = call.receive<HangupBody>().reason
                val changed = synchronized(stub) {
                    val v = c.view
                    if (!v.isLive) return@synchronized false
                    val endedAt = Instant.now()
                    c.view = when {
                        v.state == "ringing" && uid == c.callee -> v.copy(state = "declined")
                        v.state == "ringing" -> v.copy(state = if (reason == "no_answer") "missed" else "cancelled")
                        reason == "failed" && v.connectedAt == null -> v.copy(state = "failed")
                        else -> v.copy(state = "ended", durationSec = v.connectedAt?.let { (endedAt.epochSecond - Instant.parse(it).epochSecond).toInt() } ?: 0)
                    }.copy(endReason = reason, endedAt = endedAt.toString())
                    true
                }
                if (changed) stub.pushUpdate(c, stub.other(c, uid))
                call.ok(CallOne.serializer(), CallOne(stub.view(c, uid), c.signal))
            }
            post("signal") {
                val c = call.partyCall(stub) ?: return@post
                val uid = call.user.id
                val body = call.receive<SignalBody>()
                val live = synchronized(stub) {
                    c.view.isLive.also {
                        if (it) c.signal = when (body.kind) {
                            "offer" -> c.signal.copy(offer = body.data.sdp, answer = null)
                            "answer" -> c.signal.copy(answer = body.data.sdp)
                            "candidates" -> c.signal.copy(candidates = c.signal.candidates + body.data.candidates.orEmpty())
                            else -> c.signal
                        }
                    }
                }
                if (!live) return@post call.fail(HttpStatusCode.Conflict, "over", "")
                stub.pushSignal(c, CallSignalEvent(c.view.id, body.kind, body.data, body.deviceId, stub.other(c, uid)))
                call.done()
            }
            post("connected") {
                val c = call.partyCall(stub) ?: return@post
                val uid = call.user.id
                synchronized(stub) { if (c.view.isLive) c.view = c.view.copy(state = "active", connectedAt = c.view.connectedAt ?: now()) }
                stub.pushUpdate(c, stub.other(c, uid))
                call.ok(CallOne.serializer(), CallOne(stub.view(c, uid), c.signal))
            }
            post("beat") {
                val c = call.partyCall(stub) ?: return@post
                val view = synchronized(stub) { c.beats++; stub.view(c, call.user.id) }
                call.ok(CallBeat.serializer(), CallBeat(view.state, view))
            }
            post("quality") {
                val c = call.partyCall(stub) ?: return@post
                val body = call.receive<CallQuality>()
                synchronized(stub) { c.quality += body }
                call.done()
            }
        }
    }
}
