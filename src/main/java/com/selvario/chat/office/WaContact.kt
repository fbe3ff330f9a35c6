package com.selvario.chat.office

import kotlinx.serialization.Serializable

/** One WhatsApp contact. */
@Serializable
data class WaContact(
    val id: String = "",
    val phone: String = "",
    val phoneShown: String? = null,
    val name: String? = null,
    val window: WaWindow = WaWindow(),
    val lastInAt: String? = null,
)
