package com.selvario.attendance

import kotlinx.serialization.Serializable

/** One page of the leaves list. */
@Serializable
data class LeavePage(val rows: List<LeaveRequest> = emptyList(), val total: Int = 0)
