/*
 * Serializable call settings; a default instance has calling off, a 45-second ring, no gate and no
 * WhatsApp rate.
 */
package com.selvario.calls

import kotlinx.serialization.Serializable

/**
 * inTeam and voip are nullable, so null stays distinct from false.
 */
@Serializable
data class CallConfig(
    val on: Boolean = false,
    val me: String? = null,
    val canCall: Boolean = false,
    val ringSeconds: Int = 45,
    val office: CallGate? = null,
    val canCallStudents: Boolean = false,
    val inTeam: Boolean? = null,
    val whatsapp: Boolean = false,
    val whatsappRate: WhatsAppRate? = null,
    val voip: Boolean? = null,
)
