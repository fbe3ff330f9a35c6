package calls

import app.net.authenticatedClient
import com.selvario.calls.CallApiClient
import com.selvario.calls.CallConnection
import com.selvario.calls.CallManager
import com.selvario.calls.CallResult
import com.selvario.calls.CallState
import com.selvario.calls.IceConfig
import com.selvario.calls.LiveCall
import com.selvario.chat.ChatStore
import java.io.File
import java.nio.file.Files
import preferences.PreferenceStore
import stubs.CallsStub
import stubs.StubCallTransport
import stubs.calls
import testsupport.TestApp
import testsupport.eventually

/** Signs [userId] in and waits until the realtime channel is open, so call events reach this app. */
suspend fun TestApp.callsFor(userId: String): CallManager {
    signIn(userId)
    val store = get<ChatStore>()
    store.ensureRealtime()
    eventually { store.realtimeState.value.isConnected.takeIf { it } }
    return get<CallManager>()
}

/** Another signed-in user (the callee), on their own client, as their own device would be. */
fun TestApp.otherUser(userId: String): CallApiClient {
    val prefs = PreferenceStore(File(Files.createTempDirectory("other").toFile(), "prefs.properties"))
    prefs.putString("token", server.state.user(userId)!!.token)
    return CallApiClient(authenticatedClient(prefs, baseUrl))
}

val TestApp.stub: CallsStub get() = server.state.calls()

fun <T> CallResult<T>.ok(): T = when (this) {
    is CallResult.Success -> value
    is CallResult.Failure -> error("expected success, got $this")
}

/** An answer SDP for [offer], made as the callee's own engine would make it. */
suspend fun answerTo(offer: String): String = CallConnection(StubCallTransport()).createAnswer(offer, emptyList(), IceConfig(), false)

/** s1 calls t1, t1's device rings and answers; returns the call once connected, with the caller's transport. */
suspend fun TestApp.connectedCall(manager: CallManager, teacher: CallApiClient): Pair<LiveCall, StubCallTransport> {
    val placed = manager.place("t1", null)!!
    val transport = StubCallTransport.latest!!
    teacher.ringCall(placed.callId, "t1-dev").ok()
    val offer = teacher.fetchCall(placed.callId).ok().signal!!.offer!!
    teacher.answerCall(placed.callId, "t1-dev", answerTo(offer)).ok()
    val live = eventually { manager.getCallState().value?.takeIf { it.phase == CallState.ACTIVE } }
    return live to transport
}
