/*
 * Holds a decoded enrollment response; the JSON key "_id" maps to id.
 */
package com.selvario.staff

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input that lacks a key still decodes.
 */
@Serializable
data class EnrollAnswer(
    @SerialName("_id")
    val id: String? = null,
    val transactionId: String? = null,
    val productType: String? = null,
    val proof: StaffProof = StaffProof(),
)
