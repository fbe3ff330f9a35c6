/*
 * Holds the password-creation screen's state, checks each password edit against length and
 * special-character rules, and requests an OTP for the phone or email carried in from navigation.
 * The UI calls updatePassword on every edit, which rewrites the strength flags in state. It calls
 * sendOtp to submit, which ends in a one-shot OtpSent navigation event or an error in state.
 * resetState clears that error once it has been shown.
 */
package auth.password

import analytics.EventLogger
import analytics.EventParams
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import com.selvario.auth.navigation.CreatePassword
import com.selvario.models.AuthMethod
import com.selvario.models.ErrorData
import com.selvario.models.EventType
import com.selvario.models.FlowSource
import com.selvario.models.OtpRequest
import defaults.PasswordDefaults
import app.net.HttpQualifiers
import navigation.NavEvent
import api.ApiResult
import repository.AuthRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString

class CreatePasswordViewModel(
    private val repository: AuthRepository,
    savedStateHandle: SavedStateHandle?
) : ViewModel() {

    // Route arguments take precedence; otherwise fall back to the stored values (empty strings count as missing)
    val name = savedStateHandle?.toRoute<CreatePassword>()?.name ?: PasswordDefaults.name().takeIf { it.isNotEmpty() }
    val phone = savedStateHandle?.toRoute<CreatePassword>()?.phone ?: PasswordDefaults.phone().takeIf { it.isNotEmpty() }
    val email = savedStateHandle?.toRoute<CreatePassword>()?.email ?: PasswordDefaults.email().takeIf { it.isNotEmpty() }
    /**
     * A null route flag and a null stored flag both end at false, so a request is treated as
     * registration unless reset is set explicitly.
     */
    val isPasswordReset = savedStateHandle?.toRoute<CreatePassword>()?.isPasswordReset ?: PasswordDefaults.isPasswordReset() ?: false

    /**
     * A rendezvous channel delivers each navigation event once to a single collector, unlike
     * state, which replays its latest value.
     */
    private val _events = Channel<NavEvent>()
    val events = _events.receiveAsFlow()

    private val _state = MutableStateFlow(PasswordState())
    val state: StateFlow<PasswordState> = _state.asStateFlow()

    fun updatePassword(password: String) {
        _state.update { it.copy(password = password) }
        validatePassword()
    }

    private fun validatePassword() {
        val password = _state.value.password
        // The range is inclusive, so 7 characters fails, 8 and 30 pass, and 31 fails again.
        _state.update { it.copy(hasMinLength = password.length in 8..30) }
        _state.update { it.copy(hasSpecialChar = PasswordPatterns.specialCharRegex().containsMatchIn(password)) }
        // This reads the flags written by the two updates above, so it must run after them.
        _state.update { it.copy(isStrong = it.hasMinLength && it.hasSpecialChar) }
    }

    fun sendOtp() {
        // Loading is raised before the coroutine starts, and every branch below clears it again.
        _state.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            val otpRequest = OtpRequest(
                // Without a phone the code goes to the e-mail.
                type = if (phone.isNullOrBlank()) "email" else "phone",
                target = phone?.trim(),
                countryCode = "+977",
                email = email?.trim(),
                purpose = if (isPasswordReset) "password_reset" else "registration"
            )
            when (val response = repository.requestOtp(otpRequest)) {
                is ApiResult.Success -> {
                    EventLogger.track(
                        EventType.OTP_SENT,
                        authMethod = AuthMethod.PHONE_PASSWORD,
                        loggingExtraJsonParams = EventParams.wrap(HttpQualifiers.json().encodeToString(otpRequest)).toString(),
                        flowSource = FlowSource.CREATE_PASSWORD
                    )
                    // send suspends until the event is collected, so loading stays true until
                    // navigation has taken the event.
                    _events.send(NavEvent.OtpSent)
                    _state.update { it.copy(isLoading = false) }
                }

                is ApiResult.Failure -> {
                    // The server message is stored on the request before encoding, so the failure
                    // log carries it.
                    otpRequest.errorMessage = response.message
                    EventLogger.track(
                        EventType.OTP_SENT_FAILED,
                        authMethod = AuthMethod.PHONE_PASSWORD,
                        isSuccess = false,
                        loggingExtraJsonParams = EventParams.wrap(HttpQualifiers.json().encodeToString(otpRequest)).toString(),
                        flowSource = FlowSource.CREATE_PASSWORD
                    )
                    _state.update {
                        it.copy(
                            isLoading = false,
                            error = ErrorData(
                                title = null,
                                message = response.message ?: "Failed to send OTP. Please try again."
                            )
                        )
                    }
                }

                else -> _state.update { it.copy(isLoading = false) }
            }
        }
    }

    /**
     * Clearing the error after it is displayed stops it from showing again.
     */
    fun resetState() {
        _state.update { it.copy(error = null) }
    }
}
