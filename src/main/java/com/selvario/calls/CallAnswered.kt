/*
 * Serializable answered-call payload: absent fields decode to a default CallView, null signal and
 * null ice.
 */
package com.selvario.calls

import kotlinx.serialization.Serializable

@Serializable
data class CallAnswered(
    val call: CallView = CallView(),
    val signal: CallSignalState? = null,
    val ice: IceConfig? = null,
)
