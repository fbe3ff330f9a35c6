package com.selvario.goods

import kotlinx.serialization.Serializable

/**
 * Region settings: country, currency, dial code and tax labels.
 */
@Serializable
data class GoodsRegion(
  val country: String = "NP",
  val currency: String = "NPR",
  val dialCode: String = "",
  val taxName: String = "",
  val taxIdName: String = ""
)
