/*
 * Serializable record of one processor's package number, processor number, efficiency and
 * identifier string.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class PhysicalProcessorInfo(
    val physicalPackageNumber: Int,
    val physicalProcessorNumber: Int,
    val efficiency: Int,
    val idString: String
)
