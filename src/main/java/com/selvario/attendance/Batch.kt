/*
 * Holds one serializable batch record; fields missing from input decode to their defaults, such as
 * kind "course".
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

@Serializable
data class Batch(
    val kind: String = "course",
    val id: String = "",
    val title: String = ""
)
