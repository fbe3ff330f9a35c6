/*
 * Serializable payload pairing an action string with a note that defaults to empty.
 */
package com.selvario.accounts

import kotlinx.serialization.Serializable

@Serializable
data class AccActBody(val action: String, val note: String = "")
