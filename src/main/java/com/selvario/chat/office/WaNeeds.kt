package com.selvario.chat.office

import kotlinx.serialization.Serializable

// What an office needs from the engine.
//   - header   : optional header needs.
//   - body     : names of the body data the answer needs.
//   - named    : whether the answer is tied to a named choice.
@Serializable data class WaNeeds(val header: WaHeaderNeeds? = null, val body: List<String> = emptyList(), val named: Boolean = false)
