package com.selvario.goods

import kotlinx.serialization.Serializable

/**
 * One goods set: its items, layout and payment settings.
 */
@Serializable
data class GoodsSet(
  val id: String = "",
  val planId: String? = null,
  val title: String = "",
  val note: String = "",
  val layout: String = "cards",
  val withCourses: Boolean = false,
  val items: List<GoodsItem> = emptyList(),
  val pay: GoodsPay = GoodsPay()
)
