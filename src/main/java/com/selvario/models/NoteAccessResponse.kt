package com.selvario.models

import kotlinx.serialization.Serializable

/** A note's access: where to fetch the file and its key, what the note is, and its chapters. */
@Serializable
data class NoteAccessResponse(
    val data: NoteAccessData? = null,
    val info: NoteAccessInfo? = null,
    val chapters: List<ChapterData>? = null,
)
