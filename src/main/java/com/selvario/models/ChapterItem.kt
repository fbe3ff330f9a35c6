package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a chapter item in the course curriculum.
 */
@Serializable
data class ChapterItem(
    @SerialName("_id") val id: String? = null,
    val courseId: String? = null,
    val chapterId: String? = null,
    val itemType: String? = null,
    val title: String? = null,
    val description: String? = null,
    val order: Int? = null,
    val parentItemId: String? = null,
    val parentItemTitle: String? = null,
    val hasChildren: Boolean? = false,
    val childrenCount: Int? = null,
    val childrenTotalDuration: Long? = null,
    val isExpandedByDefault: Boolean? = false,

    // Item specific data
    val imageUrl: String? = null,
    val asset: AssetData? = null,

    val isFree : Boolean? = false,
    val duration: Long? = null,
    val isCompleted: Boolean? = false, // To track if item is completed or not

    val createdAt: String? = null
)
