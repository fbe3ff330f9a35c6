/*
 * Serializable record of n, a name, MIME type and Long size, every field defaulting to zero or
 * empty.
 */
package com.selvario.accounts

import kotlinx.serialization.Serializable

@Serializable
data class AccBill(
    val n: Int = 0,
    val name: String = "",
    val mime: String = "",
    val size: Long = 0
)
