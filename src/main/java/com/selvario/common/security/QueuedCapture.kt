package com.selvario.common.security

import kotlinx.serialization.Serializable

/**
 * A single queued capture event.
 */
@Serializable
internal data class QueuedCapture(
    val type: String,
    val at: Long,
    val studentId: String,
)
