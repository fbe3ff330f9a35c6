/*
 * Wraps a list of payload events into one serializable object.
 */
package com.selvario.common.security

import kotlinx.serialization.Serializable

@Serializable
internal data class CapturePayload(val events: List<CapturePayloadEvent>)
