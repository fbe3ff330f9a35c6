package com.selvario.models

import kotlinx.serialization.Serializable

/** The note file's address and the key it is bound with. */
@Serializable
data class NoteAccessData(
    val url: String? = null,
    val key: String? = null,
)
