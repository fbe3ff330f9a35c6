/*
 * Serializable pairing of a document type string with its name.
 */
package com.selvario.hr

import kotlinx.serialization.Serializable

/**
 * Empty-string defaults let decoding succeed when either key is missing.
 */
@Serializable
data class HrDocType(
    val type: String = "",
    val name: String = ""
)
