/*
 * Serializable quiet state: absent quiet decodes false, absent quietUntil decodes null.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable
data class OfficeQuiet(
    val quiet: Boolean = false,
    val quietUntil: String? = null
)
