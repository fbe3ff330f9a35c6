package com.selvario.chat.office

import kotlinx.serialization.Serializable

/** A course entry; `kind` defaults to "course". */
@Serializable
data class WaCourse(
    val kind: String = "course",
    val id: String = "",
    val title: String = "",
)
