/*
 * Kotlinx-serializable body holding a single nullable string field named value.
 */
package com.selvario.chat.ai

import kotlinx.serialization.Serializable

@Serializable data class AiFeedbackBody(val value: String?)
