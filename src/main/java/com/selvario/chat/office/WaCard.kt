package com.selvario.chat.office

import kotlinx.serialization.Serializable

/**
 * Card data for one number. Every field is optional when decoding; `kind`
 * defaults to `merged`.
 */
@Serializable
data class WaCard(
    val kind: String = "merged",
    val into: String? = null,
    val connected: Boolean = true,
    val number: String? = null,
    val accountError: String? = null,
    val contact: WaContact? = null,
    val contacts: List<WaContact> = emptyList(),
    val student: WaStudent? = null,
    val candidates: List<WaStudent> = emptyList(),
    val window: WaWindow = WaWindow(),
    val canFreeForm: Boolean = false,
    val canTemplate: Boolean = false,
    val lastFrom: WaLastFrom? = null,
    val route: WaRoute = WaRoute(),
    val earlier: List<WaEarlierConversation> = emptyList(),
)
