/*
 * Serializable person record: userId and name are required; avatar and at are optional.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatInfoPerson(
    val userId: String,
    val name: String,
    val avatar: String? = null,
    val at: String? = null,
)
