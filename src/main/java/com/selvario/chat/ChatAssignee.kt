/*
 * Pairs a user id with a name, each defaulted so decoding accepts missing keys.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatAssignee(
    val userId: String = "",
    val name: String = "",
)
