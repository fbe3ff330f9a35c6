/*
 * Serializable check-in result carrying verification status, security level and platform, plus
 * optional permission, monitoring-policy and policy-violation details.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * verified, secLevel and platform have no defaults, so decoding fails if any is missing;
 * reRegistrationRequired falls back to false.
 */
@Serializable
data class CheckinData(
    val verified: Boolean,
    val secLevel: String,
    val platform: String,
    val permissionsRequired: List<String>? = null,
    val monitoringPolicy: MonitoringPolicy? = null,
    val reRegistrationRequired: Boolean = false,
    val policyViolation: String? = null
)
