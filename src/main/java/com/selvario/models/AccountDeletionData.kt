/*
 * Holds the account-deletion outcome: an optional success flag and message.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class AccountDeletionData(val success: Boolean? = null, val message: String? = null)
