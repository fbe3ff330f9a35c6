package com.selvario.accounts

import kotlinx.serialization.Serializable

// An entry held on the device, with its retry count and the last problem seen.
@Serializable
data class AccDraft(
    val key: String = "",
    val amount: String = "",
    val day: String = "",
    val headId: String = "",
    val headName: String = "",
    val note: String = "",
    val photo: Boolean = false,
    val madeAt: Long = 0,
    val tries: Int = 0,
    val problem: String = "",
    val billFileName: String? = null,
    val billMimeType: String = "image/jpeg",
) {
    /** The day the money was spent, under the name the server uses. */
    val spentOn: String get() = day
}
