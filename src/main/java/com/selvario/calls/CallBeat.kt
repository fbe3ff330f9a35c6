/*
 * Serializable call beat: a missing state decodes as "ended" and a missing call as null.
 */
package com.selvario.calls

import kotlinx.serialization.Serializable

@Serializable
data class CallBeat(
    val state: String = "ended",
    val call: CallView? = null,
)
