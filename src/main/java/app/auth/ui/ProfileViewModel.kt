package app.auth.ui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.ApiResult
import com.selvario.models.DeviceEntry
import com.selvario.models.ErrorData
import com.selvario.models.ProfileUser
import repository.SessionStore
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import navigation.NavEvent
import navigation.OnboardingStep
import preferences.PreferenceStore
import reporting.ErrorReporter
import search2.UserRepository
import tracking.Tracker

/**
 * ProfileViewModel — manages state for the Profile screen.
 *
 * Exposes StateFlow properties for UI observation and provides user actions such
 * as account deletion and sign out.
 *
 * @param preferences Store for user preference data
 * @param sessionStore Used to clear the local session after sign out
 * @param userRepository User profile/session client
 * @param savedStateHandle Saved state handle of this ViewModel
 */
internal class ProfileViewModel(
    private val preferences: PreferenceStore,
    private val sessionStore: SessionStore,
    private val userRepository: UserRepository,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    /** Channel-backed one-shot navigation events. */
    private val navigationChannel = Channel<NavEvent>()

    /** Flow of navigation events. */
    val navigationEvents = navigationChannel.receiveAsFlow()

    /** Private mutable UI state container. */
    private val uiStateFlow = kotlinx.coroutines.flow.MutableStateFlow(ProfileUiState())

    /** Published UI state flow for observation in ProfileScreen. */
    val uiState = uiStateFlow.asStateFlow()

    /** User's display name loaded from preferences; null if not yet loaded. */
    val nameState = preferences.observe<String>("name")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** User's email address from preferences. */
    val emailState = preferences.observe<String>("user_email")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** User's role from preferences. */
    val roleState = preferences.observe<String>("user_role")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** User's profile image URI from preferences. */
    val imageUriState = preferences.observe<String>("image_uri")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** User's phone number from preferences. */
    val phoneState = preferences.observe<String>("phone_number")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** Private mutable profile state container. Loaded on init. */
    private val profileStateFlow = kotlinx.coroutines.flow.MutableStateFlow<ProfileUser?>(null)

    /** Full profile data; includes the device list. */
    val profile = profileStateFlow.asStateFlow()

    /** Private mutable device list. Updated when the profile is fetched. */
    private val devicesStateFlow =
        kotlinx.coroutines.flow.MutableStateFlow<List<DeviceEntry>>(emptyList())

    /** Active sessions/devices for the current user. */
    val devices = devicesStateFlow.asStateFlow()

    /** Private mutable loading flag. True while the profile is being fetched. */
    private val isLoadingStateFlow = kotlinx.coroutines.flow.MutableStateFlow(false)

    /** True while profile data is being fetched. */
    val isLoading = isLoadingStateFlow.asStateFlow()

    /** Fetch the user's profile and active device list on ViewModel creation. */
    init {
        // loadProfile is public, so the screen can call it again to retry after a failed load.
        loadProfile()
    }

    /**
     * Fetches the student profile. On success, populates [profileStateFlow] with the
     * full profile and [devicesStateFlow] with the active device list.
     * On failure, shows an error banner.
     */
    public fun loadProfile() {
        viewModelScope.launch {
            isLoadingStateFlow.value = true
            // The loading flag is reset to false on every result branch, including unexpected
            // result types.
            when (val result = userRepository.getStudentProfile()) {
                is ApiResult.Success -> {
                    // A null wrapper or missing user gives a null profile and an empty device
                    // list.
                    val wrapper = result.value
                    val profile = wrapper?.data?.user
                    profileStateFlow.value = profile
                    // orEmpty keeps devices non-null even when the profile or its device list is
                    // absent.
                    devicesStateFlow.value = profile?.devices.orEmpty()
                    isLoadingStateFlow.value = false
                }
                is ApiResult.Failure -> {
                    isLoadingStateFlow.value = false
                    // On failure, the previous profile and devices are kept and only the error
                    // banner is set.
                    uiStateFlow.update {
                        it.copy(
                            error = ErrorData(
                                "Error",
                                result.message ?: "Failed to load profile"
                            )
                        )
                    }
                }
                else -> isLoadingStateFlow.value = false
            }
        }
    }

    /**
     * Signs out the current user. On success, clears the local session and navigates
     * to onboarding. On failure, shows an error banner and stays on the current screen.
     */
    public fun signOut() {
        viewModelScope.launch {
            // This is ProfileUiState.isLoading, which is separate from the isLoading flow that
            // loadProfile drives.
            uiStateFlow.update { it.copy(isLoading = true) }

            when (val result = userRepository.logout()) {
                is ApiResult.Success -> {
                    uiStateFlow.update { it.copy(isLoading = false) }
                    // The tracker is flushed only when error reporting is enabled. runCatching
                    // swallows any exception from the flush, so sign-out still clears the session
                    // and navigates.
                    if (ErrorReporter.isEnabled()) {
                        // Errors from the tracker are ignored
                        runCatching {
                            Tracker.getInstance().flush()
                        }
                    }
                }
                is ApiResult.Failure -> {
                    uiStateFlow.update {
                        it.copy(
                            isLoading = false,
                            error = ErrorData(
                                "Error",
                                result.message ?: "Sign out failed"
                            )
                        )
                    }
                    // Skips clearSession and navigation, so the user stays signed in locally when
                    // logout fails.
                    return@launch
                }
                else -> return@launch
            }

            // Reached only after a successful logout, because Failure and other results return
            // early. The session is cleared before navigating, so onboarding never sees the old
            // session.
            sessionStore.clearSession()
            // The channel has default capacity, so send suspends until a collector receives the
            // event. An event sent while nothing collects is held, not dropped, and each event
            // reaches only one collector.
            navigationChannel.send(
                NavEvent.Navigate(OnboardingStep.ONBOARDING, null)
            )
        }
    }

    /**
     * Submits an account-deletion request and surfaces the outcome via
     * [ProfileUiState.deleteMessage] / [ProfileUiState.isDeleted], or
     * [ProfileUiState.deleteError] on failure. Ignored while a request is in flight.
     */
    public fun deleteAccount(password: String, reason: String?) {
        // Returns early while a deletion is in flight. Every result branch below resets isDeleting
        // to false, so a later call can go ahead.
        if (uiStateFlow.value.isDeleting) return

        viewModelScope.launch {
            // Clears any earlier deleteError so a retry does not keep showing the previous
            // failure.
            uiStateFlow.update { it.copy(isDeleting = true, deleteError = null) }

            when (val result = userRepository.requestAccountDeletion(
                password,
                reason,
            )) {
                is ApiResult.Success -> {
                    val response = result.value
                    uiStateFlow.update {
                        // A missing message becomes an empty string. isDeleted is true only when
                        // success is exactly true, so a null success counts as not deleted.
                        it.copy(
                            isDeleting = false,
                            deleteMessage = response?.data?.message.orEmpty(),
                            isDeleted = response?.data?.success == true
                        )
                    }
                }
                is ApiResult.Failure -> {
                    uiStateFlow.update {
                        it.copy(
                            isDeleting = false,
                            deleteError = result.message ?: "Could not submit your request"
                        )
                    }
                }
                else -> uiStateFlow.update { it.copy(isDeleting = false) }
            }
        }
    }

    /** Clears the account-deletion outcome state. */
    public fun dismissDialog() {
        // Resets only the deletion outcome and leaves isDeleting as it is.
        uiStateFlow.update { it.copy(deleteError = null, deleteMessage = null, isDeleted = false) }
    }

    /** Clears any profile error banner. */
    public fun clearError() {
        uiStateFlow.update { it.copy(error = null) }
    }
}
