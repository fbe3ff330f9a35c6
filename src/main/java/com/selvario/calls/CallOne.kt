package com.selvario.calls

import kotlinx.serialization.Serializable

/**
 * A single call together with its optional signal state.
 */
@Serializable
data class CallOne(
    val call: CallView = CallView(),
    val signal: CallSignalState? = null,
)
