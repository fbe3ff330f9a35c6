/*
 * Holds a person's profile fields as plain strings for kotlinx.serialization; each field has a
 * default, so decoding tolerates missing keys.
 */
package com.selvario.hr

import kotlinx.serialization.Serializable

@Serializable
data class HrCard(
  val id: String = "",
  val name: String = "",
  val photo: String = "",
  val designation: String = "",
  val department: String = "",
  val branch: String = "",
  val phone: String = "",
  val email: String = "",
  val kind: String = "",
)
