/*
 * Serializable holder of waiting and late counts plus StaffTestWaiting entries, defaulting to zero
 * or empty.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

@Serializable
data class StaffChecking(
    val waiting: Int = 0,
    val late:    Int = 0,
    val tests:   List<StaffTestWaiting> = emptyList()
)
