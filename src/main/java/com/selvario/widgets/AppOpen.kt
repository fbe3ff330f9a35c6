package com.selvario.widgets

import kotlinx.serialization.Serializable

/**
 * Describes what a widget row opens when it is tapped.
 */
@Serializable
data class AppOpen(
    val kind: String,
    val id: String? = null,
    val title: String? = null,
    val testType: String? = null,
    val data: String? = null,
)
