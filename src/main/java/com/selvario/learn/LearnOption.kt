/*
 * Serializable answer choice keyed by id, with text defaulting to empty and an optional image.
 */
package com.selvario.learn

import kotlinx.serialization.Serializable

@Serializable
data class LearnOption(
    val id: String,
    val text: String = "",
    val image: String? = null,
)
