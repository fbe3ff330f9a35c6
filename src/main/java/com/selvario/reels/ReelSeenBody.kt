package com.selvario.reels

import kotlinx.serialization.Serializable

// Wire types (kotlinx.serialization).

@Serializable
internal data class ReelSeenBody(val items: List<ReelSeen>)
