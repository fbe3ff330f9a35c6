/*
 * Serializable destination carrying payment amount, product details, callback URL and environment
 * as strings; only the thumbnail is optional.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class EsewaConfirm(
    val amount: String,
    val productName: String,
    val productId: String,
    val callbackUrl: String,
    val environment: String,
    val thumbnailUrl: String? = null
)
