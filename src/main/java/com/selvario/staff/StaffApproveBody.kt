/*
 * Serializable approval request in which only transactionId is required and every other field
 * defaults to null.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

@Serializable
data class StaffApproveBody(
    val transactionId: String,
    val actualPricePaid: Double? = null,
    val remainingAmount: Double? = null,
    val grantFullAccess: Boolean? = null,
    val paymentDueDate: String? = null,
)
