/*
 * Serializable account whose defaults let decoding succeed when any field is missing.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable
data class OfficeAccount(
    val userId: String = "",
    val name: String = "Office",
    val avatar: String? = null,
)
