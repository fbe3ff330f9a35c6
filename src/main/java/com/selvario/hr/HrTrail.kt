package com.selvario.hr

import kotlinx.serialization.Serializable

/**
 * One entry of a trail: step number, action, who acted, for whom, a note and
 * an optional time.
 */

@Serializable
data class HrTrail(
    val step: Int = 0,
    val action: String = "",
    val byName: String = "",
    val forName: String = "",
    val note: String = "",
    val at: String? = null,
)
