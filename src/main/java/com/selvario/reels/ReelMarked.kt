/*
 * Serializable liked/saved flags and count; flags stay null when absent, count defaults to zero.
 */
package com.selvario.reels

import kotlinx.serialization.Serializable

@Serializable
data class ReelMarked(val liked: Boolean? = null, val saved: Boolean? = null, val count: Int = 0)
