/*
 * Serializable ICE server entry, where urls, username or credential that are missing decode to
 * empty or null.
 */
package com.selvario.calls

import kotlinx.serialization.Serializable

@Serializable
data class IceServer(
    val urls: List<String> = emptyList(),
    val username: String? = null,
    val credential: String? = null,
)
