/*
 * Serializable body carrying one user id, which may be null.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable
internal data class AssignBody(val userId: String?)
