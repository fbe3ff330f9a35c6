/*
 * Holds a download URL and file name, each null when missing from JSON.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PublicNoteDownloadData(
    @SerialName("url")      val url: String? = null,
    @SerialName("fileName") val fileName: String? = null
)
