/*
 * Serializable search bar title and placeholder; the JSON key "_id" fills id, and every field is
 * optional.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SearchBarResponseWrapper(
    @SerialName("_id")
    val id: String? = null,
    val title: String? = null,
    val placeholder: String? = null,
)
