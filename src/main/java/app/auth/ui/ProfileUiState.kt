package app.auth.ui

import com.selvario.models.ErrorData

/** The profile screen's banner and sign-out/account-deletion state. */
data class ProfileUiState(
    val isLoading: Boolean = false,
    val error: ErrorData? = null,
    val isDeleting: Boolean = false,
    val deleteError: String? = null,
    val deleteMessage: String? = null,
    val isDeleted: Boolean = false,
)
