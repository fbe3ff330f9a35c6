/*
 * Serializable call signalling message whose fields all have defaults, so decoding tolerates
 * missing keys.
 */
package com.selvario.calls

import kotlinx.serialization.Serializable

@Serializable
public data class CallSignalEvent(
    val callId: String = "",
    val kind: String = "",
    val data: SignalData = SignalData(),
    val from: String? = null,
    val to: String? = null,
)
