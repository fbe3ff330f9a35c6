/*
 * Holds CPU temperature, fan speed and CPU voltage readings.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding needs all three keys.
 */
@Serializable
data class SensorsInfo(
    private val cpuTemperature: Double,
    private val fanSpeeds: List<Int>,
    private val cpuVoltage: Double
)
