/*
 * Holds one user id string as a kotlinx-serializable body.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable
data class WaLinkBody(val userId: String)
