/*
 * Serializable request body that carries one attendance code string, with no default value.
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

@Serializable
data class CodeBody(val code: String)
