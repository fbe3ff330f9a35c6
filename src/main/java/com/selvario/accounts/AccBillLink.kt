/*
 * Serializable record of a URL with its MIME type, name and minutes count, each with a default.
 */
package com.selvario.accounts

import kotlinx.serialization.Serializable

@Serializable
data class AccBillLink(
    val url: String = "",
    val mime: String = "",
    val name: String = "",
    val minutes: Int = 0
)
