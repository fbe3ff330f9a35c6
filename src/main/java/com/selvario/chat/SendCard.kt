/*
 * Serializable card part of a sent message; items default to empty.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable data class SendCard(val items: List<SendCardItem> = emptyList())
