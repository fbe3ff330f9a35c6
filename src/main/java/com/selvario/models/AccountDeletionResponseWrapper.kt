package com.selvario.models

import kotlinx.serialization.Serializable

/** The answer to an account-deletion request. */
@Serializable
data class AccountDeletionResponseWrapper(val data: AccountDeletionData? = null)
