/*
 * Serializable sync payload; missing keys decode to reset false, null token and counts, and no
 * changes.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable
data class OfficeSync(
    val reset: Boolean = false,
    val token: String? = null,
    val counts: OfficeCounts? = null,
    val changes: List<OfficeChange> = emptyList(),
)
