/*
 * Holds one search result as a serializable record, with optional course and chapter placement,
 * lock and free flags, and numeric duration and page count.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Every field except id has a default, so decoding accepts input that omits those keys, but id
 * must always be present.
 */
@Serializable
data class SearchResultItem(
    val id: String,
    val kind: String = "item",
    val type: String = "video",
    val itemType: String? = null,
    val title: String = "",
    val courseId: String? = null,
    val courseTitle: String? = null,
    val chapterId: String? = null,
    val chapterTitle: String? = null,
    val locked: Boolean = false,
    val isFree: Boolean = false,
    val createdAt: String = "",
    val duration: Int = 0,
    val pageCount: Int = 0,
    val thumb: String? = null
)
