package com.selvario.models

import kotlinx.serialization.Serializable

/** What a note is and where it belongs, with the user's flags on it. */
@Serializable
data class NoteAccessInfo(
    val title: String? = null,
    val courseTitle: String? = null,
    val courseId: String? = null,
    val subjectTitle: String? = null,
    val mentorName: String? = null,
    val chapterName: String? = null,
    val chapterId: String? = null,
    val batchId: String? = null,
    val tags: List<String>? = null,
    val isFree: Boolean? = null,
    val isFavourite: Boolean? = null,
    val isPurchased: Boolean? = null,
)
