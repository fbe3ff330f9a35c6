package com.selvario.calls

import kotlinx.serialization.Serializable

/** Whether the office takes calls now; [code] says why not ("closed", "no_one"). */
@Serializable
data class CallGate(
    val open: Boolean = false,
    val code: String? = null,
)
