/*
 * Holds one HR document's metadata as a kotlinx.serialization data class; because every property
 * has a default, a decoder can build it from input that omits any key.
 */
package com.selvario.hr

import kotlinx.serialization.Serializable

/**
 * The three date fields and daysLeft are nullable, while expiresOnBs uses an empty-string default
 * instead.
 */
@Serializable
data class HrDocument(
    val id: String = "",
    val type: String = "other",
    val typeName: String = "",
    val title: String = "",
    val number: String = "",
    val fileName: String = "",
    val size: Long = 0L,
    val mimeType: String = "",
    val issuedOn: String? = null,
    val expiresOn: String? = null,
    val expiresOnBs: String = "",
    val state: String = "none",
    val daysLeft: Int? = null,
    val checked: Boolean = false,
    val checkedByName: String = "",
    val note: String = "",
    val byEmployee: Boolean = false,
    val uploadedByName: String = "",
    val createdAt: String? = null,
)
