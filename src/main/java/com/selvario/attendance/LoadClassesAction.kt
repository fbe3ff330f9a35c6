package com.selvario.attendance

import api.ApiResult
import com.selvario.attendance.AttendanceViewModel.Load
import com.selvario.attendance.AttendanceViewModel.MineState
import kotlinx.coroutines.flow.update

/**
 * Loads the user's classes for the given month. The result is dropped if the selected month
 * changed meanwhile; on success the state is replaced and a trimmed copy is cached.
 */
private suspend fun loadMyClassesAction(
  viewModel: AttendanceViewModel,
  month: String?
) {
  val range = if (month != null) AttendanceDates.monthRange(month) else null
  val result = viewModel.repository.fetchMyClasses(range?.first, range?.second)
  // Discard a response for a month no longer selected, so a slow fetch can't overwrite newer
  // state.
  if (viewModel.mineFlow.value.month != month) return
  if (result is ApiResult.Success) {
    val value = result.value ?: MyClasses()
    viewModel.mineFlow.value = MineState(month, Load(value = value))
    val key = viewModel.mineCacheKeyFor(month)
    // Cache holds the first 120 classes and last 120 live classes; the state keeps all.
    viewModel.writeCacheFor(
      key,
      MyClasses.serializer(),
      value.copy(
        classes = value.classes.take(120),
        live = value.live?.let { live -> live.copy(classes = live.classes.takeLast(120)) }
      )
    )
  } else {
    // Keeps existing data: marked failed only if none was loaded, otherwise stale.
    viewModel.mineFlow.update { state ->
      state.copy(
        data = state.data.copy(
          loading = false,
          failed = state.data.value == null,
          stale = state.data.value != null,
          message = viewModel.errorMessageFor(result)
        )
      )
    }
  }
}
