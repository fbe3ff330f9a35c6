/*
 * Serializable page of HrRequest rows; missing fields default to empty, zero or page 1.
 */
package com.selvario.hr

import kotlinx.serialization.Serializable

@Serializable
data class HrRequestPage(
    val rows: List<HrRequest> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val limit: Int = 0,
)
