/*
 * Bundles app and whatsapp CallWay results under a name; every field defaults when absent.
 */
package com.selvario.calls

import kotlinx.serialization.Serializable

@Serializable
data class CallWays(
    val name: String = "",
    val app: CallWay = CallWay(),
    val whatsapp: CallWay = CallWay(),
    val moved: Boolean = false,
    val into: String? = null,
)
