/*
 * Serializable request with string fields at and dir, where dir defaults to "in".
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

@Serializable
data class ReqPunch(
    val at: String = "",
    val dir: String = "in"
)
