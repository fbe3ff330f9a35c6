/*
 * Serializable record describing one installed memory module; no field has a default, so decoding
 * requires all.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class PhysicalMemoryInfo(
    val bankLabel: String,
    val capacity: Long,
    val clockSpeed: Long,
    val manufacturer: String,
    val memoryType: String,
    val partNumber: String,
    val serialNumber: String,
)
