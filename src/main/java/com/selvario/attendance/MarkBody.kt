/*
 * Serializable payload of mark entries; omitted fields decode as an empty list or null.
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

@Serializable
data class MarkBody(val marks: List<MarkInput> = emptyList(), val all: String? = null)
