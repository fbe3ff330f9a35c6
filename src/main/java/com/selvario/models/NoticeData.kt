package com.selvario.models

import kotlinx.serialization.Serializable

/** One notice on the home feed's notice board; its description is HTML. */
@Serializable
data class NoticeData(
    val id: String? = null,
    val title: String? = null,
    val description: String? = null,
    val date: String? = null,
)
