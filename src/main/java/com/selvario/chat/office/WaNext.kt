package com.selvario.chat.office

import kotlinx.serialization.Serializable

// Where an office leads next.
//   - to  : the target, "app" by default.
//   - why : optional reason for the suggestion.
//   - text: the suggestion line, empty by default.
@Serializable data class WaNext(val to: String = "app", val why: String? = null, val text: String = "")
