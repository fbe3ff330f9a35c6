/*
 * Serializable location reading of coordinates, altitude, accuracy and timestamp.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * horizontalAccuracy defaults to -1.0, unlike the zero defaults elsewhere.
 */
@Serializable
data class NativeLocationFix(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val horizontalAccuracy: Double = -1.0,
    val altitude: Double = 0.0,
    val timestamp: Double = 0.0
)
