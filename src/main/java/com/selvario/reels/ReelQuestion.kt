/*
 * Serializable question record in which every field defaults, so an absent type decodes as
 * mcq_single.
 */
package com.selvario.reels

import kotlinx.serialization.Serializable

@Serializable
data class ReelQuestion(
    val id: String = "",
    val type: String = "mcq_single",
    val text: String = "",
    val image: String? = null,
    val options: List<ReelOption> = emptyList()
)
