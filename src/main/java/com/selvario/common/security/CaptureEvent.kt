package com.selvario.common.security

/**
 * A single capture event, as delivered on [CaptureState.eventFlow].
 */
data class CaptureEvent(
    /** The detected capture type. */
    val type: CaptureType,
    /** Time in milliseconds when the capture was detected. */
    val occurredAtMs: Long,
)
