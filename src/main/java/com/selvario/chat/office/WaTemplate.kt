/*
 * Serializable record of one template, its needs and components.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

/**
 * Defaults on every field let decoding skip absent keys.
 */
@Serializable
data class WaTemplate(
    val id: String = "",
    val name: String = "",
    val language: String = "",
    val category: String = "",
    val status: String = "",
    val needs: WaNeeds = WaNeeds(),
    val components: List<WaComponent> = emptyList(),
)
