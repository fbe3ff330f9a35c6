/*
 * Serializable poll snapshot; an option's vote share is its count over the voter total.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatPoll(
    val options: List<String> = emptyList(),
    val multiple: Boolean = false,
    val anonymous: Boolean = false,
    val closed: Boolean = false,
    val counts: List<Int> = emptyList(),
    val voters: Int = 0,
    val mine: List<Int>? = null,
) {
    fun getVoteShare(index: Int): Float {
        // No voters or an out-of-range index gives 0; count 3 of 4 voters gives 0.75.
        if (voters <= 0) return 0f
        val votesForOption = counts.getOrNull(index) ?: 0
        return (votesForOption.toFloat() / voters.toFloat()).coerceIn(0f, 1f)
    }

    companion object
}
