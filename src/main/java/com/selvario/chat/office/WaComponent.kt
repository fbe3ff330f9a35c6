package com.selvario.chat.office

import kotlinx.serialization.Serializable

/** A component with a type and optional text and format. */
@Serializable
data class WaComponent(
    val type: String = "",
    val text: String? = null,
    val format: String? = null,
)
