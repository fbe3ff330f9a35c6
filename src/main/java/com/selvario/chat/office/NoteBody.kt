/*
 * Serializable body carrying a single text field, which is required when decoding.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable
internal data class NoteBody(val text: String)
