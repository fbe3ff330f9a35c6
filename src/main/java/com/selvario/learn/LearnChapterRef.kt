package com.selvario.learn

import kotlinx.serialization.Serializable

/** A chapter's id and title. */
@Serializable
data class LearnChapterRef(val id: String, val title: String = "")
