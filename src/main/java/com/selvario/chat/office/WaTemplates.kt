/*
 * Serializable wrapper around a template list, empty when the key is absent.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable
data class WaTemplates(
    val templates: List<WaTemplate> = emptyList(),
)
