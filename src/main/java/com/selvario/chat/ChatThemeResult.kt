/*
 * Serializable theme result; a missing theme field decodes as null.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatThemeResult(val theme: String? = null)
