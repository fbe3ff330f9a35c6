package com.selvario.models

import kotlinx.serialization.Serializable

/** A payment's status ("pending_review", "approved", "rejected", "created", "completed") and a rejection's reason. */
@Serializable
data class PaymentStatus(
    val status: String? = null,
    val rejectionReason: String? = null,
)
