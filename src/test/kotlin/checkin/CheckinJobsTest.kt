/*
 * Runs the device check-in manager and its API client against the stub server's nonce and check-in
 * routes. The first test covers a full check-in, the freshness rules that skip or repeat it, and a
 * refusal when the device key belongs to another user. The second builds its own manager on a test
 * dispatcher to time the rate-limit backoff in virtual time, recording each attempt's start from
 * the outgoing nonce request. The third calls the API directly to show that a nonce can't be used
 * twice.
 */
package checkin

import api.ApiResult
import app.AppStart
import app.checkin.CheckinManager
import app.net.HttpQualifiers
import attestation.getDPoPGenerator
import clock.currentTimeMillis
import com.selvario.models.CheckinRequest
import com.selvario.models.CheckinState
import com.selvario.models.MonitoringPolicy
import io.ktor.client.HttpClient
import io.ktor.client.plugins.api.createClientPlugin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import network.CheckinApi
import preferences.PreferenceStore
import storage.CheckinStateStore
import stubs.checkin
import testsupport.TestApp

/** The device check-in through the start, against the stub server's nonce and check-in routes. */
class CheckinJobsTest {
    /**
     * A 30 s limit inside runBlocking keeps a stuck request from hanging the run.
     */
    @Test fun `check-in stores the verdict, publishes permissions and policy, and re-checks when stale`() = TestApp().use { app ->
        app.signIn("s1")
        val stub = app.server.state.checkin
        // A policy set for s1 on the stub, expected back unchanged from the manager.
        val policy = MonitoringPolicy(photoCaptureIntervalSeconds = 60, enableCameraOverlay = true)
        stub.policies["s1"] = policy
        val manager = app.get<CheckinManager>()
        val store = app.get<CheckinStateStore>()
        val prefs = app.get<PreferenceStore>()
        runBlocking {
            withTimeout(30_000) {
                // The first check-in stores Verified, the app version it was made for and the
                // reported security level, and binds the device's public key to s1 on the stub.
                assertEquals(CheckinState.Verified, manager.checkIfStale("s1", "install"))
                assertEquals(listOf("camera"), manager.permissions.value)
                assertEquals(policy, manager.policy.value)
                assertEquals(CheckinState.Verified, store.loadState())
                assertEquals(AppStart.APP_VERSION, store.loadVerifiedVersion())
                assertEquals("software", prefs.getString("checkin_sec_level"))
                assertEquals("s1", stub.deviceOwners[getDPoPGenerator().publicKey()])
                assertEquals(listOf("verified"), stub.attempts.map { it.outcome })
                // Fresh: no call. Past the 5-minute TTL, or verified for another app version: a new check-in.
                manager.checkIfStale("s1", "startup")
                assertEquals(1, stub.attempts.size)
                // 300 001 ms ago is 1 ms past the 300 000 ms limit, so the next call checks in
                // again.
                store.saveVerifiedAt(currentTimeMillis() - 300_001)
                assertEquals(CheckinState.Verified, manager.checkIfStale("s1", "startup"))
                // A stored version other than the running one also forces a check-in, which then
                // saves the running version.
                store.saveVerifiedVersion("0.9.0")
                assertEquals(CheckinState.Verified, manager.checkIfStale("s1", "startup"))
                // Three attempts so far: the first, the stale one and the version one; the fresh
                // call made none.
                assertEquals(3, stub.attempts.size)
                assertEquals(AppStart.APP_VERSION, store.loadVerifiedVersion())
                // A 4xx that is not a rate limit counts as a security failure.
                stub.deviceOwners[getDPoPGenerator().publicKey()] = "s2"
                // Zero marks the verdict as long expired, so the check runs.
                store.saveVerifiedAt(0)
                assertEquals(CheckinState.Failed, manager.checkIfStale("s1", "startup"))
                assertEquals("Failed ff", manager.lastFailureReason)
                assertEquals("device_taken", stub.attempts.last().outcome)
            }
        }
    }

    @Test fun `a rate-limited check-in waits 120 s, then retries every 30 s, twice`() = TestApp().use { app ->
        app.signIn("s1")
        val stub = app.server.state.checkin
        // The stub allows one check-in per minute, so the forced one right after the first is
        // refused.
        stub.checkinsPerMinute = 1
        runTest {
            // Sharing the test scheduler lets advanceTimeBy below run the manager's waits without
            // real delay.
            val dispatcher = StandardTestDispatcher(testScheduler)
            // Each attempt's start, read when its nonce request goes out (in the caller, before any I/O):
            // the short-lived InProgress state can pass unseen by a collector when an answer comes back fast.
            val starts = mutableListOf<Long>()
            // A copy of the primary client with an added plugin; only the manager built below uses
            // it.
            val client = app.koin.get<HttpClient>(HttpQualifiers.primary()).config {
                install(createClientPlugin("AttemptStarts") {
                    onRequest { request, _ ->
                        if (request.url.buildString().endsWith("checkin/nonce")) synchronized(starts) { starts += testScheduler.currentTime }
                    }
                })
            }
            // As checkinModule builds it, on virtual time.
            val manager = CheckinManager(CheckinApi(client), app.get(), app.get(), AppStart.APP_VERSION, "install-1", dispatcher, dispatcher)
            manager.checkIn("s1", "install")
            // The first check-in goes through and is verified before the rate-limited run starts.
            waitFor { manager.state.value == CheckinState.Verified }
            // force = true checks in even though the verdict is fresh.
            manager.checkIn("s1", "scheduled", force = true)
            // Four attempts in all: the verified one and three refusals, after which the state is
            // Failed.
            waitFor { stub.attempts.size == 4 && manager.state.value == CheckinState.Failed }
            // Ten minutes of virtual time, far past the last retry, so that any further attempt
            // would show in the outcome list.
            testScheduler.advanceTimeBy(600_000)
            waitFor { true }
            assertEquals(listOf("verified", "rate_limited", "rate_limited", "rate_limited"), stub.attempts.map { it.outcome })
            // Starts are measured from the first refused attempt: the retries begin 150 000 ms and
            // 300 000 ms after it.
            val t = starts[1]
            assertEquals(listOf(t, t + 150_000, t + 300_000), starts.drop(1))
            assertEquals(CheckinState.Failed, manager.state.value)
            assertEquals("Too many check-ins, slow down", manager.lastFailureReason)
            manager.close()
        }
    }

    /**
     * No sign-in here; the nonce and check-in routes are called directly with the device's key.
     */
    @Test fun `a reused nonce is refused`() = TestApp().use { app ->
        val api = app.get<CheckinApi>()
        val key = getDPoPGenerator()
        runBlocking {
            val issued = assertIs<ApiResult.Success<network.NonceResponse>>(api.requestNonce()).value.data!!
            val nonce = issued.nonce!!
            val request = CheckinRequest(
                platform = "linux", nonce = nonce, appVersion = AppStart.APP_VERSION,
                attestation = key.createAttestation(nonce), publicKey = key.publicKey(),
            )
            // The same request, nonce and server key are sent twice, and only the first is
            // accepted.
            val first = assertIs<ApiResult.Success<network.CheckinResponse>>(api.checkIn(request, nonce, issued.serverKey!!))
            assertEquals("software", first.value.data!!.secLevel)
            val again = assertIs<ApiResult.Failure>(api.checkIn(request, nonce, issued.serverKey!!))
            assertEquals(409, again.status)
            assertEquals("nonce_reused", again.code)
        }
    }

    /** Waits in real time while the test scheduler runs the manager on virtual time. */
    private suspend fun waitFor(done: () -> Boolean) = withContext(Dispatchers.Default) {
        // Polls every 20 ms on Dispatchers.Default, off the test scheduler, for up to 30 s.
        withTimeout(30_000) { while (!done()) delay(20) }
    }
}
