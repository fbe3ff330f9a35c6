/*
 * Models a serializable JSON reply; any field missing from the input decodes as success false,
 * with null data, message and code.
 */
package com.selvario.calls

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class CallRefusalEnvelope(
  val success: Boolean = false,
  val data: JsonElement? = null,
  val message: String? = null,
  val code: String? = null,
)
