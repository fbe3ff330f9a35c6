/*
 * Serializable body pairing the to list of strings with one clientId.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ForwardBody(val to: List<String>, val clientId: String)
