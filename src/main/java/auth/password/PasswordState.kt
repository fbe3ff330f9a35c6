package auth.password

import com.selvario.models.ErrorData

/** The create-password screen: the password, each rule's result, and the OTP request. */
data class PasswordState(
    val password: String = "",
    val hasMinLength: Boolean = false,
    val hasSpecialChar: Boolean = false,
    val isStrong: Boolean = false,
    val isLoading: Boolean = false,
    val error: ErrorData? = null,
)
