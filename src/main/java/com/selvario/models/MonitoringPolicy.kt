/*
 * Serializable policy of interval seconds and display flags, each with a default.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Null externalDisplayAllowed stays distinct from false when unset.
 */
@Serializable
data class MonitoringPolicy(
    val photoCaptureIntervalSeconds: Int = 0,
    val locationIntervalSeconds: Int = 0,
    val enableCameraOverlay: Boolean = false,
    val externalDisplayAllowed: Boolean? = null
)
