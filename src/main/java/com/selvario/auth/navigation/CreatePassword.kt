/*
 * Serializable holder of an optional name, phone, email and reset flag, each null by default.
 */
package com.selvario.auth.navigation

import kotlinx.serialization.Serializable

@Serializable
data class CreatePassword(
    val name: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val isPasswordReset: Boolean? = null,
)
