/*
 * Serializable record holding a document link's URL, expiresIn value, file name and MIME type.
 */
package com.selvario.hr

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any key is absent.
 */
@Serializable
data class HrDocLink(
    val url: String = "",
    val expiresIn: Int = 0,
    val fileName: String = "",
    val mimeType: String = ""
)
