/*
 * Serializable call-route result; defaults let absent JSON keys decode as false or null.
 */
package com.selvario.calls

import kotlinx.serialization.Serializable

@Serializable
data class CallWay(
    val ok: Boolean = false,
    val code: String? = null,
    val message: String? = null,
    val toUserId: String? = null,
    val number: String? = null,
    val linked: Boolean = false,
)
