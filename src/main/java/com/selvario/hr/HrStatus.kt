/*
 * Serializable status flags plus an optional employeeId; missing fields decode as false or null.
 */
package com.selvario.hr

import kotlinx.serialization.Serializable

@Serializable
data class HrStatus(
    val on: Boolean = false,
    val employee: Boolean = false,
    val employeeId: String? = null,
    val selfService: Boolean = false,
    val showBs: Boolean = false,
)
