/*
 * Serializable wrapper for a list of OfficeNote entries; a missing notes field decodes as an empty
 * list.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable data class OfficeNotes(val notes: List<OfficeNote> = emptyList())
