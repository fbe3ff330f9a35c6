/*
 * Serializable payload pairing a call view with an ICE configuration that may be null.
 */
package com.selvario.calls

import kotlinx.serialization.Serializable

@Serializable
public data class CallStarted(
    val call: CallView = CallView(),
    val ice: IceConfig? = null,
)
