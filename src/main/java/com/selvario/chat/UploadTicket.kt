package com.selvario.chat

import kotlinx.serialization.Serializable

/** Where to PUT one file, and the key that names it in [SendMedia.key]. */
@Serializable
data class UploadTicket(
    val key: String,
    val uploadUrl: String,
)
