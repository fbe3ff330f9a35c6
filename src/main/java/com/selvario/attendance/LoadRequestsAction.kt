package com.selvario.attendance

import api.ApiResult
import kotlinx.coroutines.flow.update

/**
 * Submits a decision on a leave or attendance request. On success the request is removed from
 * the team state; the team is reloaded either way. Returns an error message, or null on success.
 */
private suspend fun submitRequestOrLeaveAction(
  viewModel: AttendanceViewModel,
  leave: Boolean,
  requestId: String,
  approve: Boolean,
  comment: String?
): String? {
  val result = if (leave) viewModel.repository.submitLeaveDetail(requestId, approve, comment)
  else viewModel.repository.submitAttRequest(requestId, approve, comment)
  if (result is ApiResult.Success) {
    // Only the list matching the request kind drops the decided id; the other list is left as is.
    viewModel.teamFlow.update { state ->
      state.copy(
        leaves = if (leave) state.leaves.filterNot { it.requestId == requestId } else state.leaves,
        requests = if (leave) state.requests else state.requests.filterNot { it.requestId == requestId }
      )
    }
  }
  // Reloads even after a failed submit, so the lists can catch up with the server.
  viewModel.loadTeam()
  return if (result is ApiResult.Success) null else viewModel.errorMessageFor(result)
}
