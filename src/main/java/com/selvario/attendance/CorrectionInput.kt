package com.selvario.attendance

import kotlinx.serialization.Serializable

// An attendance correction request (a regularise by default) for one day's punches.
@Serializable
data class CorrectionInput(
    val kind: String = "regularise",
    val day: String = "",
    val punches: List<ReqPunch> = emptyList(),
    val reason: String = ""
)
