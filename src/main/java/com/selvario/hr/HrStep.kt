package com.selvario.hr

import kotlinx.serialization.Serializable

/**
 * One workflow step: its type and display label.
 */

@Serializable
data class HrStep(
    val type: String = "",
    val label: String = "",
)
