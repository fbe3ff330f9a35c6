/*
 * A serializable payload that pairs a required deviceId with an sdp defaulting to null.
 */
package com.selvario.calls

import kotlinx.serialization.Serializable

@Serializable data class AnswerBody(
    val deviceId: String, val sdp: String? = null
)
