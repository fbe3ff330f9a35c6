/*
 * Serializable waiting and late paper counts nested in AdminHome's papers field.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

@Serializable
data class AdminPapers(
    val waiting: Int = 0,
    val late: Int = 0
)
