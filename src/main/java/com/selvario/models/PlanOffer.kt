/*
 * Serializable offer record whose fields all default to null, so any may be absent when decoded.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class PlanOffer(
    val percent: Double?=null,
    val price: Double? = null,
    val was: Double? = null,
    val endsAt: String? = null,
    val by: String? = null
)
