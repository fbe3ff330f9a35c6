package com.selvario.chat.office

import kotlinx.serialization.Serializable

// What a WhatsApp template needs filled in.
//   - header   : optional header needs.
//   - body     : names of the body variables the template needs.
//   - named    : whether its variables go by name.
@Serializable data class WaNeeds(val header: WaHeaderNeeds? = null, val body: List<String> = emptyList(), val named: Boolean = false)
