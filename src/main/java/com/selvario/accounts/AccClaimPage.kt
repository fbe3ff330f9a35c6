/*
 * Serializable page of AccClaimRow items; defaults give an empty list, total 0 and page 1.
 */
package com.selvario.accounts

import kotlinx.serialization.Serializable

@Serializable
data class AccClaimPage(
    val items: List<AccClaimRow> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
)
