/*
 * Serializable answerer record: absent fields decode as a null userId and an empty name.
 */
package com.selvario.calls

import kotlinx.serialization.Serializable

@Serializable
data class CallAnswerer(
    val userId: String? = null,
    val name: String = "",
)
