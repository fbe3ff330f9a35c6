/*
 * Describes one chat contact as an immutable value that kotlinx.serialization can encode and
 * decode.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take their defaults, so role becomes teacher.
 */
@Serializable
data class ChatContact(
    val userId: String,
    val name: String,
    val avatar: String? = null,
    val role: String = "teacher", 
    val courses: List<String> = emptyList(),
    val office: Boolean = false,
    val detail: String? = null,
)
