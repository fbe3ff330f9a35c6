/*
 * Serializable bank account details; every field has a default, so decoding accepts input with
 * keys left out.
 */
package com.selvario.hr

import kotlinx.serialization.Serializable

@Serializable
data class HrBankInput(
  val bankName: String = "",
  val branch: String = "",
  val accountName: String = "",
  val accountNumber: String = "",
)
