/*
 * Serializable one-flag result; a missing removed field decodes as false.
 */
package com.selvario.hr

import kotlinx.serialization.Serializable

@Serializable
data class HrRemoved(val removed: Boolean = false)
