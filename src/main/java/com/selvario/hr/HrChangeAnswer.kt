package com.selvario.hr

import kotlinx.serialization.Serializable

/**
 * The answer to an [HrChange].
 *
 * [changed] lists what was changed; [request] is the request that was
 * filed for it, or null when none was.
 */
@Serializable
data class HrChangeAnswer(
    val changed: List<String> = emptyList(),
    val request: HrRequest? = null,
)
