/*
 * Serializable container of documents and document types, where missing keys decode as empty
 * lists.
 */
package com.selvario.hr

import kotlinx.serialization.Serializable

@Serializable
data class HrDocuments(
    val documents: List<HrDocument> = emptyList(),
    val types: List<HrDocType> = emptyList(),
)
