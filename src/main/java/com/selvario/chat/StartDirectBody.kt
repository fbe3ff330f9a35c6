/*
 * Serializable body holding one userId string, which must be present when decoding.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class StartDirectBody(val userId: String)
