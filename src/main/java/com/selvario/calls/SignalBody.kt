/*
 * Serializable signaling message from a device, whose data defaults to an all-null SignalData when
 * absent.
 */
package com.selvario.calls

import kotlinx.serialization.Serializable

@Serializable
data class SignalBody(val deviceId: String, val kind: String, val data: SignalData = SignalData())
