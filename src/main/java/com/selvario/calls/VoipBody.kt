/*
 * Serializable body matching registerVoipToken's parameters; sandbox defaults to false.
 */
package com.selvario.calls

import kotlinx.serialization.Serializable

@Serializable
data class VoipBody(
    val deviceId: String,
    val voipToken: String,
    val bundleId: String? = null,
    val sandbox: Boolean = false,
)
