/*
 * Serializable day entry; date is required, while each count defaults to zero.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SearchCalendarDay(
    val date  : String,
    val count : Int = 0,
    val video : Int = 0,
    val note  : Int = 0,
    val test  : Int = 0
)
