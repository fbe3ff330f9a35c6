package com.selvario.hr

import kotlinx.serialization.Serializable

/**
 * An employee in the people directory.
 *
 * Every field carries a default, so fields missing from the payload fall back to it on deserialization.
 */
@Serializable
data class HrEmployee(
    val id: String = "",
    val code: String = "",
    val name: String = "",
    val phone: String = "",
    val email: String = "",
    val kind: String = "staff",
    val photo: String = "",
    val joinedOn: String? = null,
    val joinedOnBs: String = "",
    val status: String = "active",
    val stage: String = "confirmed",
    val fullTime: Boolean = true,
    val branch: HrRef? = null,
    val department: HrRef? = null,
    val designation: HrRef? = null,
    val manager: HrRef? = null,
    val probationEndsOn: String? = null,
    val confirmedOn: String? = null,
    val contractEndsOn: String? = null,
    val workPlace: String = "",
    val personal: HrPersonal = HrPersonal(),
    val emergency: List<HrContact> = emptyList(),
    val bank: HrBank = HrBank(),
    val ids: HrIds = HrIds(),
)
