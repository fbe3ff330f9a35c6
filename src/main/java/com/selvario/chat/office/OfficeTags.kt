/*
 * Serializable wrapper holding a list of OfficeTag entries, empty when absent.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable
data class OfficeTags(
    val tags: List<OfficeTag> = emptyList(),
)
