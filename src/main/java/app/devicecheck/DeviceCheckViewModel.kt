package app.devicecheck

import analytics.Analytics
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selvario.models.CheckinState
import com.selvario.models.ErrorDataResponse
import common.ErrorReporter
import common.PermissionChecker
import device.DeviceSummary
import app.diagnostics.CheckinLog
import integrity.DeviceChecks
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.net.LoginSession
import preferences.PreferenceStore
import repository.SessionStore
import api.ApiResult
import storage.AppJson
import storage.LocalBlobStore

/**
 * Decides which startup screen to show.
 *
 * The device check runs first; with a saved token the status request follows. The first screen
 * chosen stays for the rest of the session.
 */
class DeviceCheckViewModel(
    private val statusCheck: SessionStatusCheck,
    private val preferences: PreferenceStore,
    private val statusRepository: SessionStore,
    private val blobStore: LocalBlobStore,
) : ViewModel() {

    private val mutableState = MutableStateFlow(ScreenState())
    val state: StateFlow<ScreenState> = mutableState.asStateFlow()

    private var deviceCheckJob: Job? = null
    private var timeoutJob: Job? = null

    init {
        viewModelScope.launch {
            // Report an error stored under "contact_info", if there is one.
            blobStore.fetch("contact_info", null)?.let { data ->
                try {
                    AppJson.json().decodeFromString(ErrorDataResponse.serializer(), data.decodeToString())
                } catch (_: Exception) {
                    null
                }
            }?.let { ErrorReporter.instance().report(it) }
            // Send the device info and mark the check-in.
            Analytics.instance.setUserProperty("device", DeviceSummary.instance.info())
            Analytics.instance.setCheckedIn(true)
        }
        observeRefresh()
    }

    /** Cancels the running work, clears the state and starts the device check again. */
    fun reset() {
        deviceCheckJob?.cancel()
        timeoutJob?.cancel()
        mutableState.update { ScreenState() }
        startDeviceCheck()
    }

    /** Shows the required-items screen for [items]. */
    fun showRequiredItems(items: List<String>) {
        mutableState.update { it.copy(running = false, screen = Screen.Required(items)) }
    }

    fun startDeviceCheck() {
        // A second call while the check is active is ignored. reset() cancels the job first, and a
        // cancelled job is no longer active, so the check can start again.
        if (deviceCheckJob?.isActive == true) return
        deviceCheckJob = viewModelScope.launch {
            // Clearing the screen lets setScreen accept a new choice.
            mutableState.update { it.copy(running = true, screen = null) }

            val result = DeviceChecks.current().check()
            CheckinLog.log(
                "Status",
                "device check finished: state=$result failureReason=\"${DeviceChecks.current().failureReason}\""
            )
            // Report an error stored under "contact_info", if there is one.
            blobStore.fetch("contact_info", null)?.let { data ->
                try {
                    AppJson.json().decodeFromString(ErrorDataResponse.serializer(), data.decodeToString())
                } catch (_: Exception) {
                    null
                }
            }?.let { ErrorReporter.instance().report(it) }

            // A failed device check shows the "Sorry!" screen when the reason is a security failure,
            // otherwise the no-connection screen.
            if (result == CheckinState.Failed) {
                // A null reason becomes "", which matches neither text, so it leads to the
                // no-connection screen.
                val failureReason = DeviceChecks.current().failureReason?.lowercase() ?: ""
                // The reason is lowercased first, so matching ignores case, e.g.
                // "SECURITY_FAILURE" matches.
                if (failureReason.contains("security_failure") || failureReason.contains("failed ff")) {
                    CheckinLog.log("Status", "-> \"Sorry!\" screen: the device check failed as a security failure " +
                            "(failureReason=\"$failureReason\")")
                    setScreen(Screen.SecurityFailure)
                } else {
                    CheckinLog.log("Status", "-> \"no connection\" screen: the device check failed but not as a security " +
                            "failure (failureReason=\"$failureReason\"; empty means it timed out or " +
                            "never answered)")
                    setScreen(Screen.NoConnection)
                }
                // Ends only this coroutine; the token and status steps are skipped.
                return@launch
            }

            val token = preferences.getString("token")
            if (token.isNullOrEmpty()) {
                // Without a saved token: the required-items screen or the login.
                val permissionItems = DeviceChecks.current().requiredItems()
                if (!PermissionChecker.allGranted(permissionItems)) {
                    setScreen(Screen.Required(permissionItems))
                } else {
                    setScreen(Screen.Login)
                }
                return@launch
            }

            // Falls back to the login when no screen was chosen within three minutes.
            timeoutJob = launch {
                // 180000 ms is three minutes. This is a child of deviceCheckJob, so cancelling
                // that job also cancels the timeout.
                delay(180000)
                if (state.value.screen == null) setScreen(Screen.Login)
            }
            val statusResult = statusCheck.runStatusCheck()
            // Stops the timeout once the request returns, so it cannot choose the login
            // afterwards.
            timeoutJob?.cancel()
            // A screen was already chosen (for example by the timeout), so keep it.
            if (state.value.screen != null) return@launch
            // Only a network error shows the no-connection screen; other failures show the login.
            when (statusResult) {
                is ApiResult.Success -> statusResult.value.data?.let { statusRepository.save(it) }
                is ApiResult.Failure -> {
                    CheckinLog.log(
                        "Status",
                        "the status request FAILED: status=${statusResult.status} message=\"${statusResult.message}\""
                    )
                    if (statusResult.isNetworkError()) setScreen(Screen.NoConnection) else setScreen(Screen.Login)
                    return@launch
                }
                else -> {
                    setScreen(Screen.Login)
                    return@launch
                }
            }
            // The status was saved: the required-items screen or the ready screen.
            val required = DeviceChecks.current().requiredItems()
            if (!PermissionChecker.allGranted(required)) {
                setScreen(Screen.Required(required))
            } else {
                launchEmptyTask()
                setScreen(Screen.Ready)
            }
        }
    }

    /** Launches a coroutine that does no work. */
    private fun launchEmptyTask() {
        viewModelScope.launch { }
    }

    /**
     * On each refresh request: waits for the status repository, runs the refresh-refused callback
     * and shows the login.
     **/
    private fun observeRefresh() {
        viewModelScope.launch {
            LoginSession.refreshRequests().collect {
                // Only a true value acts; false and null requests are skipped.
                if (it != true) return@collect
                // collect handles one request at a time, so a later request waits until this one
                // has shown the login.
                statusRepository.awaitRefresh()
                LoginSession.refreshRefusedCallback()?.invoke()
                CheckinLog.log("Status", "login ended (refresh refused): showing the login")
                // This writes the state directly instead of through setScreen, so the login
                // replaces any screen already chosen.
                mutableState.update { it.copy(running = false,screen = Screen.Login) }
                LoginSession.showLogin()
            }
        }
    }

    /**
     * Sets the screen to show. The first screen set stays; any later one is ignored, so the
     * result does not flicker between outcomes.
     */
    private fun setScreen(screen: Screen) {
        // update may run this lambda more than once when writes race, so a log line can repeat;
        // only the last run's result is stored.
        mutableState.update {
            if (it.screen == null) {
                CheckinLog.log("Status", "screen chosen: $screen")
                it.copy(running = false, screen = screen)
            } else {
                CheckinLog.log("Status", "screen $screen not used: the app already shows ${it.screen}")
                it
            }
        }
    }

    /** True when the request never reached the server (timeout / no internet) — the unable screen. */
    private fun ApiResult.Failure.isNetworkError(): Boolean {
        val text = message?.lowercase() ?: ""
        // Any failure with a status is never a network error. With a null message, text is "" and the
        // result is false. Example: status null and message "Failed to connect" contains
        // "connect", so this returns true.
        return status == null && (
            text.contains("unable to resolve host")
            || text.contains("no internet")
            || text.contains("network")
            || text.contains("unreachable")
            || text.contains("timeout")
            || text.contains("connect")
        )
    }
}
