/*
 * Wraps a single reason string in a kotlinx-serializable data class.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

/**
 * The reason field has no default, so decoding input that lacks it fails.
 */
@Serializable
data class StaffRejectBody(val reason: String)
