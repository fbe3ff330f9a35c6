package com.selvario.chat.office

import kotlinx.serialization.Serializable

/**
 * The values that fill a template's variables: `header` for its header
 * variables, `body` for its body variables. Either may be empty.
 */
@Serializable
data class WaValues(
    val header: List<String> = emptyList(),
    val body: List<String> = emptyList(),
)
