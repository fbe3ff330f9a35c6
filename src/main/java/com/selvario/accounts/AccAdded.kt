/*
 * Serializable result with an optional AccClaim and an again flag, each defaulting when absent.
 */
package com.selvario.accounts

import kotlinx.serialization.Serializable

@Serializable
data class AccAdded(
    val claim: AccClaim? = null,
    val again: Boolean = false
)
