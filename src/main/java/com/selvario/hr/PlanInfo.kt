/*
 * Describes a plan as a serializable record; every field has a default, so input with missing keys
 * still decodes.
 */
package com.selvario.hr

import kotlinx.serialization.Serializable

/**
 * Private properties are still serialized, but outside code can read only id, title and version.
 */
@Serializable
data class PlanInfo(
    val id: String = "",
    val title: String = "",
    private val note: String = "",
    private val from: String = "",
    private val to: String = "",
    val version: Int = 0,
    private val publishedAt: String? = null
)
