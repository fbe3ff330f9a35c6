package com.selvario.calls

import kotlinx.serialization.Serializable

/** Serializable hangup request body with an optional reason. */
@Serializable
public data class HangupBody(val reason: String? = null)
