/*
 * Serializable wrapper for tag id strings; a missing tags key decodes to an empty list.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable
data class OfficeTagIds(val tags: List<String> = emptyList())
