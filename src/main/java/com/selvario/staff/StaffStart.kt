/*
 * Serializable holder of an optional class, StaffStartLink entries and validMinutes, which
 * defaults to 20.
 */
package com.selvario.staff

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StaffStart(
    @SerialName("class")
    val klass: StaffClass? = null,
    val links: List<StaffStartLink> = emptyList(),
    val validMinutes: Int = 20,
)
