/*
 * Serializable partial update in which text and sendAt both default to null, so either may be left
 * out.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleUpdateBody(val text: String? = null, val sendAt: String? = null)
