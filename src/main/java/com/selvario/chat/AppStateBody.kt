/*
 * Serializable body holding one required flag, foreground, with no default value.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class AppStateBody(val foreground: Boolean)
