package com.selvario.attendance

import kotlinx.serialization.Serializable

/** One page of roll rows, with the total row count. */
@Serializable
data class RollPage(
    val rows: List<RollRow> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val limit: Int = 0
)
