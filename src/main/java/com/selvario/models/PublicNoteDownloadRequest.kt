package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ============ PUBLIC NOTES DOWNLOAD REQUEST ============
@Serializable
data class PublicNoteDownloadRequest(
    @SerialName("id") val id: String
)
