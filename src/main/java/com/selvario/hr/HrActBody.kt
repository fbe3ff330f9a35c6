/*
 * Serializable action-and-note pair; neither field has a default, so decoding requires both keys.
 */
package com.selvario.hr

import kotlinx.serialization.Serializable

@Serializable
data class HrActBody(val action: String, val note: String)
