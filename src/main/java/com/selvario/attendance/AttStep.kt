/*
 * Serializable step whose status defaults to "waiting" and whose nullable at starts unset.
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

@Serializable
data class AttStep(
    val name: String = "",
    val status: String = "waiting",
    val at: String? = null,
    val note: String = ""
)
