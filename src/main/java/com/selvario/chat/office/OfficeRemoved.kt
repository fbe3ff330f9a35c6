/*
 * Serializable single removed flag, decoding to false when the field is absent.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable
data class OfficeRemoved(val removed: Boolean = false)
