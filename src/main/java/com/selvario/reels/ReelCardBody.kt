package com.selvario.reels

import kotlinx.serialization.Serializable

/** A reel card to resolve, by optional kind and id. */
@Serializable
internal data class ReelCardBody(
    val kind: String? = null,
    val id: String? = null,
)
