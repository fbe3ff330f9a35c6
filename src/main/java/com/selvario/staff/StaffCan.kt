package com.selvario.staff

import kotlinx.serialization.Serializable

/**
 * Every flag defaults to false, so a field missing from input denies it; hasAnyAccess ignores
 * teacher, earnings and searchStudents.
 */
@Serializable
data class StaffCan(
    val teacher:          Boolean = false,
    val earnings:         Boolean = false,
    val adminHome:        Boolean = false,
    val enroll:           Boolean = false,
    val searchStudents:   Boolean = false,
    val seePayments:      Boolean = false,
    val reviewPayments:   Boolean = false
) {
    /** True if any of adminHome, enroll, seePayments or reviewPayments is granted. */
    val hasAnyAccess: Boolean get() = adminHome || enroll || seePayments || reviewPayments
}
