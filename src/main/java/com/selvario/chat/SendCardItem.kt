/*
 * Serializable card reference in which only kind is required; id and planId decode as null when
 * absent.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class SendCardItem(
    val kind: String,
    val id: String? = null,
    val planId: String? = null,
)
