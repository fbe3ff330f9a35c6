/*
 * Serializable wrapper around leave kinds; an absent list decodes as empty.
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

@Serializable
data class LeaveTypes(val types: List<LeaveType> = emptyList())
