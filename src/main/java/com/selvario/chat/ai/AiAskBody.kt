/*
 * Serializable payload of a client id and a text, both required.
 */
package com.selvario.chat.ai

import kotlinx.serialization.Serializable

@Serializable data class AiAskBody(val clientId: String, val text: String)
