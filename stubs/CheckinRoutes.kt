/*
 * Stand-in for the school's device check-in and capture-report API (`v1/student/security/...`,
 * `v1/student/session`), which can't be had here. The server issues nonces, takes each once, checks
 * the device key's signature over it and answers verified with the security level the attestation
 * claims; it binds a key to the first student that checks in with it, rate-limits check-ins per key,
 * and keeps each student's capture events. Nonce and check-in are answered without a token too.
 */
package stubs

import com.selvario.common.security.CapturePayload
import com.selvario.common.security.CapturePayloadEvent
import com.selvario.models.CheckinData
import com.selvario.models.CheckinRequest
import com.selvario.models.MonitoringPolicy
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.WeakHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import network.NonceData
import repository.SessionStatus

/** The check-in part of the server's state. */
class CheckinStub {
    /** One check-in call and how it was answered ("verified" or the refusal code). */
    data class Attempt(val publicKey: String?, val userId: String?, val outcome: String, val at: Long)

    private val random = SecureRandom()
    val serverKey = "sk-" + token(6)
    /** Issued nonces: true once used. */
    private val nonces = HashMap<String, Boolean>()
    val attempts = mutableListOf<Attempt>()
    /** Device key -> the student it is registered to. */
    val deviceOwners = HashMap<String, String>()
    /** Per student: what the app must monitor. */
    val policies = HashMap<String, MonitoringPolicy>()
    /** Check-ins one key may make in a minute. */
    var checkinsPerMinute = 10
    internal val captureEvents = HashMap<String, MutableList<CapturePayloadEvent>>()
    /** False while the event store is down: uploads then fail with 500. */
    var captureStoreUp = true

    private fun token(bytes: Int) = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    @Synchronized fun issueNonce(): String = token(18).also { nonces[it] = false }

    @Synchronized fun checkIn(req: CheckinRequest, headerNonce: String?, headerKey: String?, user: StubUser?): CheckinData {
        val now = System.currentTimeMillis()
        fun refuse(status: HttpStatusCode, code: String, message: String): Nothing {
            attempts += Attempt(req.publicKey, user?.id, code, now)
            throw CheckinRefused(status, code, message)
        }
        val recent = attempts.count { it.publicKey == req.publicKey && now - it.at < 60_000 }
        if (recent >= checkinsPerMinute) refuse(HttpStatusCode.TooManyRequests, "rate_limited", "Too many check-ins, slow down")
        if (headerNonce != req.nonce) refuse(HttpStatusCode.BadRequest, "nonce_mismatch", "The nonce header does not match the request")
        when (nonces[req.nonce]) {
            null -> refuse(HttpStatusCode.BadRequest, "unknown_nonce", "This nonce was not issued")
            true -> refuse(HttpStatusCode.Conflict, "nonce_reused", "This nonce was already used")
            else -> nonces[req.nonce] = true
        }
        if (headerKey != serverKey) refuse(HttpStatusCode.BadRequest, "server_key", "Unknown server key")
        val bundle = (req.platformAttestation ?: req.attestation)
            ?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }
            ?: refuse(HttpStatusCode.BadRequest, "no_attestation", "The check-in carries no attestation")
        if (!signatureHolds(bundle, req.nonce, req.publicKey)) {
            refuse(HttpStatusCode.Unauthorized, "bad_signature", "The signature over the nonce does not verify")
        }
        if (req.userId != null && req.userId != user?.id) refuse(HttpStatusCode.Forbidden, "user_mismatch", "Sign in as this student first")
        val owner = deviceOwners[req.publicKey!!]
        if (user != null && owner != null && owner != user.id) {
            refuse(HttpStatusCode.Forbidden, "device_taken", "This device is registered to another student")
        }
        if (user != null) deviceOwners[req.publicKey] = user.id
        attempts += Attempt(req.publicKey, user?.id, "verified", now)
        val hardware = listOf("tpmBacked", "secureEnclaveBacked").any { bundle[it]?.jsonPrimitive?.booleanOrNull == true }
        val policy = user?.let { policies[it.id] }
        return CheckinData(
            verified = true,
            secLevel = if (hardware) "hardware" else "software",
            platform = req.platform,
            permissionsRequired = listOfNotNull(
                "camera".takeIf { (policy?.photoCaptureIntervalSeconds ?: 0) > 0 },
                "location".takeIf { (policy?.locationIntervalSeconds ?: 0) > 0 },
            ),
            monitoringPolicy = policy,
        )
    }

    private fun signatureHolds(bundle: JsonObject, nonce: String, publicKey: String?): Boolean = runCatching {
        if (bundle["nonce"]?.jsonPrimitive?.content != nonce) return false
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
        Signature.getInstance(bundle["algorithm"]!!.jsonPrimitive.content).run {
            initVerify(key)
            update(nonce.toByteArray(Charsets.UTF_8))
            verify(Base64.getDecoder().decode(bundle["signature"]!!.jsonPrimitive.content))
        }
    }.getOrDefault(false)

    @Synchronized internal fun addCaptureEvents(user: StubUser, events: List<CapturePayloadEvent>) {
        if (!captureStoreUp) throw CheckinRefused(HttpStatusCode.InternalServerError, "store_down", "The event store is unavailable")
        if (user.role != "student") throw CheckinRefused(HttpStatusCode.Forbidden, "not_a_student", "Only students report capture events")
        captureEvents.getOrPut(user.id) { mutableListOf() } += events
    }
}

class CheckinRefused(val status: HttpStatusCode, val code: String, override val message: String) : Exception(message)

private val checkinStubs = WeakHashMap<StubState, CheckinStub>()

/** The check-in part of [StubState]. */
val StubState.checkin: CheckinStub get() = synchronized(checkinStubs) { checkinStubs.getOrPut(this) { CheckinStub() } }

/** The bearer token's user, where the route is also answered without one. */
private fun ApplicationCall.optionalUser(state: StubState): StubUser? =
    request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()?.let { state.userByToken(it) }

private suspend fun ApplicationCall.answer(block: suspend () -> Unit) = try {
    block()
} catch (e: CheckinRefused) {
    fail(e.status, e.code, e.message)
}

fun Route.checkinRoutes(state: StubState) {
    publicPaths += listOf("/v1/student/security/checkin/nonce", "/v1/student/security/checkin")
    post("student/security/checkin/nonce") {
        call.ok(NonceData.serializer(), NonceData(state.checkin.issueNonce(), state.checkin.serverKey))
    }
    post("student/security/checkin") {
        call.answer {
            val req = call.receive<CheckinRequest>()
            val data = state.checkin.checkIn(req, call.request.headers["X-Checkin-Nonce"], call.request.headers["X-Server-Key"], call.optionalUser(state))
            call.ok(CheckinData.serializer(), data)
        }
    }
    get("student/session") {
        val u = call.user
        call.ok(SessionStatus.serializer(), SessionStatus(u.id, u.role, u.name))
    }
    post("student/security/capture-events") {
        call.answer {
            state.checkin.addCaptureEvents(call.user, call.receive<CapturePayload>().events)
            call.ok()
        }
    }
}
