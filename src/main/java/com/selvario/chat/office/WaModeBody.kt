/*
 * Holds one nullable mode string as a kotlinx-serializable body, with no default value.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable
data class WaModeBody(val mode: String?)
