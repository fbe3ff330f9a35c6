package com.selvario.calls

import kotlinx.serialization.Serializable

/**
 * Serializable call record: `id`, `state`, `channel`, `kind`, `direction`,
 * `durationSec` and `at`.
 */
@Serializable
public data class ChatCallInfo(
    val id: String = "",
    val state: String = "ended",
    val channel: String = "app",
    val kind: String = "audio",
    val direction: String = "out",
    val durationSec: Int = 0,
    val at: String? = null,
)
