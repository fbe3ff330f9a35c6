/*
 * Serializable record of one capture event's type, platform, device and time.
 */
package com.selvario.common.security

import kotlinx.serialization.Serializable

@Serializable
internal data class CapturePayloadEvent(
    val type: String,
    val platform: String,
    val deviceId: String,
    val occurredAt: Long,
)
