/*
 * Stand-in for the WebRTC peer connection (the `CallTransport` port), which can't be had
 * here: no audio and no network media. It builds plain SDP text with an Opus line, applies its
 * own (local) and the peer's (remote) descriptions, keeping the signalling state as WebRTC does and
 * refusing an answer in the wrong state or text that is no SDP, "gathers" one host candidate for
 * its own description, and once the answer is applied reports a late candidate and "connected".
 * Stats are counters that grow on each read, with the round-trip time and packet loss a test sets.
 * [fail] reports a lost link.
 */
package stubs

import com.selvario.calls.CallTransport
import com.selvario.calls.CallEventListener
import com.selvario.calls.IceCandidate
import com.selvario.calls.IceServer
import com.selvario.calls.LinkStats

class StubCallTransport : CallTransport {
    override var listener: CallEventListener? = null
    private val session = System.nanoTime().toString()
    private var version = 0
    private var ufrag = ""
    private var gathered: String? = null
    private var peer: String? = null
    @Volatile override var signalingState: String = "stable"
        private set
    val remoteCandidates = mutableListOf<IceCandidate>()
    var iceServers: List<IceServer> = emptyList(); private set
    var relayOnly = false; private set
    var micOn = true; private set
    var sending = true; private set
    var bitrateKbps = 0; private set
    @Volatile var rttMs = 40.0
    @Volatile var lossPct = 0.0
    private var lost = 0L
    private var received = 0L
    private var sent = 0L

    init { latest = this }

    override suspend fun updateIceServers(servers: List<IceServer>, restart: Boolean) {
        applyIceServers(servers, restart)
        gathered = null; peer = null
        if (signalingState != "closed") signalingState = "stable"
    }

    override fun applyIceServers(servers: List<IceServer>, restart: Boolean) {
        iceServers = servers
        relayOnly = restart
    }

    override suspend fun createOffer(iceRestart: Boolean): String {
        if (iceRestart || ufrag.isEmpty()) ufrag = "u${version + 1}"
        return sdp("actpass")
    }

    override suspend fun createAnswer(): String {
        if (ufrag.isEmpty()) ufrag = "u${version + 1}"
        return sdp("active")
    }

    override suspend fun setRemoteDescription(type: String, sdp: String) = apply(false, type, sdp)

    override suspend fun setLocalDescription(type: String, sdp: String) = apply(true, type, sdp)

    private fun apply(local: Boolean, type: String, sdp: String) {
        check(signalingState != "closed") { "closed" }
        require(sdp.startsWith("v=0")) { "not an SDP" }
        if (type == "answer") check(signalingState == if (local) "have-remote-offer" else "have-local-offer") { signalingState }
        signalingState = if (type == "answer") "stable" else if (local) "have-local-offer" else "have-remote-offer"
        if (local) {
            val host = IceCandidate("candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host", "0", 0)
            gathered = sdp.trimEnd() + "\r\na=${host.candidate}\r\n"
            listener?.onIceCandidate(host)
            listener?.onGatheringComplete()
        } else {
            peer = sdp
        }
        if (type == "answer") {
            listener?.onIceCandidate(IceCandidate("candidate:2 1 udp 1686052607 127.0.0.1 50001 typ srflx", "0", 0))
            listener?.onConnectionState("connected")
        }
    }

    override suspend fun addIceCandidate(candidate: IceCandidate) { remoteCandidates += candidate }

    override val localSdp: String? get() = gathered
    override val remoteSdp: String? get() = peer

    override fun setMuted(muted: Boolean) { micOn = !muted }
    override fun setHeld(held: Boolean) { sending = !held }
    override fun setBitrate(kbps: Int) { bitrateKbps = kbps }

    override suspend fun getCallStats(): LinkStats {
        val lostNow = (100 * lossPct / 100).toLong()
        lost += lostNow; received += 100 - lostNow; sent += bitrateKbps * 250L
        return LinkStats(rttMs = rttMs, jitterMs = 4.0, packetsLost = lost, packetsReceived = received,
            bytesSent = sent, relay = relayOnly, path = if (relayOnly) "relay" else "host")
    }

    /** The link drops: "failed" or "disconnected", as WebRTC reports it. */
    fun fail(state: String = "failed") = listener?.onConnectionState(state)

    override fun release() { signalingState = "closed" }

    private fun sdp(setup: String): String = listOf(
        "v=0", "o=- $session ${++version} IN IP4 127.0.0.1", "s=-", "t=0 0",
        "a=ice-ufrag:$ufrag", "a=ice-pwd:p$session", "m=audio 9 UDP/TLS/RTP/SAVPF 111", "c=IN IP4 0.0.0.0",
        "a=mid:0", "a=setup:$setup", "a=sendrecv", "a=rtpmap:111 opus/48000/2", "a=fmtp:111 minptime=10;useinbandfec=1",
    ).joinToString("\r\n", postfix = "\r\n")

    companion object {
        /** The transport made last (each call's engine makes one). */
        @Volatile var latest: StubCallTransport? = null
    }
}
