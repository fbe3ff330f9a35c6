/*
 * Internal payload pairing a template id with values; both fields are required.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable
internal data class WaTemplateBody(
    val templateId: String,
    val values: WaValues,
)
