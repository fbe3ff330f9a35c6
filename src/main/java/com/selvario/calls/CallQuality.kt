package com.selvario.calls

import kotlinx.serialization.Serializable

// Call quality metrics. Every field is optional and defaults to null.
@Serializable
data class CallQuality(

    val rttMs: Double? = null,

    val lossPct: Double? = null,

    val jitterMs: Double? = null,

    val kbps: Double? = null,

    val setupMs: Double? = null,

    val reconnects: Int? = null,

    val restarts: Int? = null,

    val relay: Boolean? = null,

    val path: String? = null,

    val net: String? = null,

    val platform: String? = null,

    val server: String? = null
)
