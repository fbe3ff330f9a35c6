/*
 * Serializable entry pairing a student id with a status; an omitted note decodes as empty.
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

@Serializable
data class MarkInput(val studentId: String, val status: String, val note: String = "")
