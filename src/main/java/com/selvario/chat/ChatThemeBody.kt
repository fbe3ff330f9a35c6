/*
 * Serializable body carrying one theme name, which may be null.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatThemeBody(val theme: String?)
