/*
 * Serializable body with the same fields as CallApi.startCall; only clientId and deviceId have no
 * default.
 */
package com.selvario.calls

import kotlinx.serialization.Serializable

@Serializable
data class StartBody(
    val toUserId: String? = null,
    val conversationId: String? = null,
    val channel: String? = null,
    val clientId: String,
    val deviceId: String,
    val sdp: String? = null,
)
