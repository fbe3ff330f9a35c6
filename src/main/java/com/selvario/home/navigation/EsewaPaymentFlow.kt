/*
 * Serializable bundle of merchant credentials, environment flag, amount and product details kept
 * as one value.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

/**
 * Only thumbnailUrl has a default, so it may be omitted.
 */
@Serializable
data class EsewaPaymentFlow(
    val merchantId: String,
    val merchantSecret: String,
    val isProduction: Boolean,
    val amount: String,
    val productName: String,
    val productId: String,
    val callbackUrl: String,
    val thumbnailUrl: String? = null
)
