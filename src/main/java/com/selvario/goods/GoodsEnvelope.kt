package com.selvario.goods

import kotlinx.serialization.Serializable

/**
 * Response envelope `{ success, data, code, message }`. Every field is optional.
 */
@Serializable
data class GoodsEnvelope<T>(
    val success: Boolean = false,
    val data: T? = null,
    val code: String? = null,
    val message: String? = null,
)
