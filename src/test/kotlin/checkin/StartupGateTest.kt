/*
 * Drives the startup gate's view model through its screens against the stub server. screenAfter
 * runs an action and waits for the first state that has stopped running and holds a screen, so
 * each check sees the outcome of that action. The tests cover sign-in state, items the policy
 * requires, a refused token refresh, a device owned by another user and a stopped server. A silent
 * socket under a virtual-time test dispatcher shows that the 180 s status limit comes from the
 * view model, not the HTTP client. Dispatchers.Main is reset after each test because the last test
 * replaces it.
 */
package checkin

import app.devicecheck.DeviceCheckViewModel
import app.devicecheck.SessionStatusCheck
import app.net.authenticatedClient
import java.net.InetAddress
import java.net.ServerSocket
import app.devicecheck.Screen
import app.net.LoginSession
import attestation.getDPoPGenerator
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.HttpTimeoutCapability
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.plugin
import com.selvario.models.MonitoringPolicy
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import preferences.PreferenceStore
import storage.CheckinStateStore
import stubs.checkin
import testsupport.TestApp

/** DeviceCheckViewModel, the startup gate, resolved from the start's Koin. */
@OptIn(ExperimentalCoroutinesApi::class)
class StartupGateTest {
    private suspend fun DeviceCheckViewModel.screenAfter(action: DeviceCheckViewModel.() -> Unit): Screen {
        action()
        // Waits up to 30 s of real time, skipping states that are still running or have no screen
        // yet.
        return withTimeout(30_000) { state.first { !it.running && it.screen != null }.screen!! }
    }

    @AfterTest fun restoreMain() = Dispatchers.resetMain()

    @Test fun `login without a token, ready with one, required items when the policy asks, login on a refused refresh`() = TestApp().use { app ->
        val vm = app.get<DeviceCheckViewModel>()
        val prefs = app.get<PreferenceStore>()
        runBlocking {
            assertEquals(Screen.Login, vm.screenAfter { startDeviceCheck() })
            app.signIn("s1")
            // Clearing the stored name shows that reaching Ready fills it in again from the
            // server.
            prefs.putString("name", null)
            assertEquals(Screen.Ready, vm.screenAfter { reset() })
            assertEquals("Asha Student", prefs.getString("name"))
            app.server.state.checkin.policies["s1"] = MonitoringPolicy(photoCaptureIntervalSeconds = 30, locationIntervalSeconds = 60)
            // With the verification time at 0 and a policy setting photo and location intervals,
            // the check answers Required with camera and location in that order.
            app.get<CheckinStateStore>().saveVerifiedAt(0)
            assertEquals(Screen.Required(listOf("camera", "location")), vm.screenAfter { reset() })
            var refused = false
            // No action is taken on the view model after this, so the move to Login must come from
            // the refused refresh alone.
            LoginSession.refreshRefused { refused = true }
            withTimeout(30_000) { vm.state.first { it.screen == Screen.Login } }
            assertTrue(refused)
        }
    }

    @Test fun `security failure on a refused device, no connection when the server is gone`() = TestApp().use { app ->
        app.signIn("s1")
        // Registers this device's DPoP public key as owned by s2 while s1 is signed in, which the
        // check reports as SecurityFailure.
        app.server.state.checkin.deviceOwners[getDPoPGenerator().publicKey()] = "s2"
        val vm = app.get<DeviceCheckViewModel>()
        runBlocking {
            assertEquals(Screen.SecurityFailure, vm.screenAfter { startDeviceCheck() })
            app.server.stop()
            assertEquals(Screen.NoConnection, vm.screenAfter { reset() })
        }
    }

    @Test fun `login once the status request has not answered in 180 s`() = TestApp().use { app ->
        app.signIn("s1")
        // A server that takes the connection and never answers: the status request hangs.
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { silent ->
            val client = authenticatedClient(app.get(), "http://127.0.0.1:${silent.localPort}/")
            // Records the timeout capability of each request the client sends, so the limits set
            // on the status request can be read afterwards.
            val timeouts = mutableListOf<HttpTimeoutConfig?>()
            client.plugin(HttpSend).intercept { request -> timeouts += request.getCapabilityOrNull(HttpTimeoutCapability); execute(request) }
            runTest {
                // Main runs on the test scheduler, so the view model's waiting advances virtual
                // time instead of real time.
                Dispatchers.setMain(StandardTestDispatcher(testScheduler))
                // As checkinModule builds it, with the status request on the silent server.
                val vm = DeviceCheckViewModel(SessionStatusCheck(client), app.get(), app.get(), app.get())
                vm.startDeviceCheck()
                assertEquals(Screen.Login, vm.state.first { it.screen != null }.screen)
                // At least 180,000 ms of virtual time passed before Login, so the limit in the
                // view model ended the wait.
                assertTrue(testScheduler.currentTime >= 180_000)
                // The client's own timeouts would end the request first and show No connection.
                val status = timeouts.single()!!
                // single() also proves exactly one request went out, and both its limits exceed
                // 180 s.
                assertTrue(status.requestTimeoutMillis!! > 180_000 && status.socketTimeoutMillis!! > 180_000)
            }
            // The client is closed before the use block closes the silent listening socket.
            client.close()
        }
    }
}
