/*
 * Serializable list wrapper; a missing items key decodes as an empty list.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

@Serializable
data class StaffProducts(
    val items: List<StaffProduct> = emptyList()
)
