/*
 * Serializable call result; by default ok is true and saved and removed are false.
 */
package com.selvario.calls

import kotlinx.serialization.Serializable

@Serializable
data class CallDone(val ok: Boolean = true, val saved: Boolean = false, val removed: Boolean = false)
