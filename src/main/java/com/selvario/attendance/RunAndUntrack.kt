package com.selvario.attendance

/**
 * Runs the action and then removes its key from the in-flight tracking, even if the action fails.
 */
private suspend fun AttendanceViewModel.runAndUntrack(action: suspend () -> Unit, key: String) {
  try {
    action()
  } finally {
    // Runs on exception or cancellation too, so the key never stays tracked.
    inFlight.remove(key)
  }
}
