package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * One way to pay by hand (a wallet or a bank account) offered by the manual gateway: what it is,
 * its label, and where the money goes. Every field defaults to null.
 */
@Serializable
data class ManualPaymentChannel(
    val type: String? = null,
    val label: String? = null,
    val accountName: String? = null,
    val accountNumber: String? = null,
)
