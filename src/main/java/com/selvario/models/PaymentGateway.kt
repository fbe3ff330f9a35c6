/*
 * Describes one payment gateway as a serializable record; every field is nullable with a null
 * default, so omitted properties decode as null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class PaymentGateway(
    val key: String? = null,
    val merchantId: String? = null,
    val secretKey: String? = null,
    val publicKey: String? = null,
    val phoneNumber: String? = null,
    val message: String? = null,
    val label: String? = null,
    val enabled: Boolean? = null,
    val instructions: String? = null,
    val channels: List<ManualPaymentChannel>? = null
)
