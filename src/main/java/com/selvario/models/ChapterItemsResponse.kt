package com.selvario.models

import kotlinx.serialization.Serializable

/** The items of one chapter of a course. */
@Serializable
data class ChapterItemsResponse(val items: List<ChapterItem>? = null)
