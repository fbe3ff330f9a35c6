package com.selvario.calls

/** Presentation model for one row of a call list. */
data class CallRow(
    val name: String,
    val avatar: String?,
    val office: Boolean,
    val outgoing: Boolean,
    val missed: Boolean,
    val words: String,
    val whatsapp: Boolean,
)
