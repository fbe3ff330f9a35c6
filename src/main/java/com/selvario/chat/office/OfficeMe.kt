package com.selvario.chat.office

import kotlinx.serialization.Serializable

/**
 * Office-account status of the current user.
 */
@Serializable
data class OfficeMe(
    val userId: String = "",
    val name: String = "",
    val paused: Boolean = false,
    val listed: Boolean = false,
    val isOfficeAccount: Boolean = false,
    val quiet: Boolean = false,
    val quietUntil: String? = null,
)
