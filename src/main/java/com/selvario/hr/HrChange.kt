package com.selvario.hr

import kotlinx.serialization.Serializable

/**
 * Input for a change request. Every field is optional; a null field
 * is left out of the request.
 *
 * - [personal] — personal-data entries keyed by field name.
 * - [emergency] — the emergency-contact list.
 * - [bank] — the bank details.
 */
@Serializable
data class HrChange(
    val phone: String? = null,
    val email: String? = null,
    val personal: Map<String, String>? = null,
    val emergency: List<HrContact>? = null,
    val bank: HrBankInput? = null,
)
