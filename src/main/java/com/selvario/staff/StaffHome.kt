package com.selvario.staff

import kotlinx.serialization.Serializable

/** Staff home payload. */
@Serializable
data class StaffHome(
    /** Display name of the signed-in Staff. */
    val name: String? = null,
    /** The day the payload describes. */
    val today: String? = null,
    /** Time zone offset snapshot. */
    val tzOffset: Int? = null,
    /** Earnings card. */
    val earnings: StaffEarningsCard? = null,
    /** Next upcoming class. */
    val nextClass: StaffClass? = null,
    /** Number of classes today. */
    val classesToday: Int = 0,
    /** Number of classes this week. */
    val classesThisWeek: Int = 0,
    /** Checking indicator; defaults to an empty [StaffChecking]. */
    val checking: StaffChecking = StaffChecking(),
    /** Time the payload was assembled. */
    val asOf: String? = null,
)
