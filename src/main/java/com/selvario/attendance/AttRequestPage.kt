/*
 * Serializable page of AttRequest rows plus a total; missing fields decode as empty and zero.
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

@Serializable
data class AttRequestPage(
    val rows: List<AttRequest> = emptyList(),
    val total: Int = 0
)
