/*
 * Holds the inputs for one enrollment as a plain class, so requests compare by identity. The
 * access, due date, method, note and proof fields have defaults.
 */
package com.selvario.staff

class EnrollRequest(
    val productType: String,
    val studentId: String,
    val productId: String,
    val pricingPlanId: String,
    val paidNow: Double?,
    val balance: Double?,
    val giveAccessNow: Boolean = false,
    val dueDate: String? = null,
    val method: String = "manual",
    val transactionId: String? = null,
    val note: String? = null,
    val proof: ByteArray? = null,
    val proofName: String = "proof.jpg",
    val proofMime: String = "image/jpeg",
)
