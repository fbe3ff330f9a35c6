package com.selvario.chat.office

import kotlinx.serialization.Serializable

/** A note on a conversation. */
@Serializable
data class OfficeNote(
  val id: String = "",
  val conversationId: String = "",
  val by: String = "",
  val byName: String = "",
  val text: String = "",
  val createdAt: String? = null,
  val system: Boolean = false,
)
