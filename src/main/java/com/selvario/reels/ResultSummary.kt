/*
 * Holds aggregate result counts, percentages, elapsed seconds and a list of trend points, all
 * serializable with kotlinx.serialization.
 */
package com.selvario.reels

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when a key is absent.
 */
@Serializable
data class ResultSummary(
    val attempts: Int = 0,
    val tests: Int = 0,
    val counted: Int = 0,
    val avgPercentage: Double? = null,
    val bestPercentage: Double? = null,
    val passed: Int = 0,
    val failed: Int = 0,
    val seconds: Long = 0,
    val thisWeek: Int = 0,
    val trend: List<ResultTrendPoint> = emptyList(),
)
