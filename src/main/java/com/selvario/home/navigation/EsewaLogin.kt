/*
 * Holds the same payment fields as EsewaConfirm plus a merchant auth token, all serializable
 * strings; only thumbnailUrl may be null.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class EsewaLogin(
    val merchantAuthToken: String,
    val amount: String,
    val productName: String,
    val productId: String,
    val callbackUrl: String,
    val environment: String,
    val thumbnailUrl: String? = null
)
