/*
 * Employee identity embedded in AttMonth; each field may be omitted when decoding.
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

@Serializable
data class AttPerson(val id: String = "", val name: String = "", val code: String = "")
