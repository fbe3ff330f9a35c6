package com.selvario.hr

import kotlinx.serialization.Serializable

/**
 * One emergency contact — a member of [HrChange.emergency].
 */
@Serializable
data class HrContact(
    val name: String = "",
    val relation: String = "",
    val phone: String = "",
)
