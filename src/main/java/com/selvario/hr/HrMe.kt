/*
 * Serializable employee record with team size, a flag and fields, all defaulted.
 */
package com.selvario.hr

import kotlinx.serialization.Serializable

@Serializable
data class HrMe(
    val employee: HrEmployee = HrEmployee(),
    val teamSize: Int = 0,
    val canAsk: Boolean = false,
    val fields: List<HrField> = emptyList(),
)
