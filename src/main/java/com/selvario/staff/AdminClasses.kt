/*
 * Serializable counts of classes by state, each defaulting to zero, so absent fields decode as
 * zero, plus an optional next class.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

@Serializable
data class AdminClasses(
    val total: Int = 0,
    val live: Int = 0,
    val upcoming: Int = 0,
    val done: Int = 0,
    val cancelled: Int = 0,
    val next: StaffClass? = null,
)
