/*
 * Wraps download data under the JSON key "data", null when absent.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PublicNoteDownloadRes(
    @SerialName("data") val data: PublicNoteDownloadData? = null
)
