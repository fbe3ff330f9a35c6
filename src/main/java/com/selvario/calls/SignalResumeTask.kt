/*
 * Resumes the stored suspended continuation with Unit, letting the coroutine waiting on it
 * continue.
 */
package com.selvario.calls

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class SignalResumeTask(private val continuation: CancellableContinuation<Unit>) {
    suspend fun run() {
        continuation.resume(kotlin.Unit)
    }
}
