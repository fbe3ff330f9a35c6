/*
 * A plain measurement holder that is not serializable, where null fields mean unknown and counters
 * start at zero.
 */
package com.selvario.calls

data class LinkStats(
    val rttMs: Double? = null, val jitterMs: Double? = null,
    val packetsLost: Long = 0, val packetsReceived: Long = 0,
    val bytesSent: Long = 0, val jitterBufferDelayMs: Double? = null,
    val relay: Boolean? = null, val path: String? = null
)
