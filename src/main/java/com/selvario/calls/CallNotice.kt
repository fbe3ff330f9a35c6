package com.selvario.calls

/** User-facing status notice with its structured fields. */
data class CallNotice(
    val seq: Int,
    val text: String,
    val code: String?,
    val into: String?,
    val canAsk: Boolean?,
)
