/*
 * Serializable body with one required flag, pinned, either true or false.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable data class PinBody(val pinned: Boolean)
