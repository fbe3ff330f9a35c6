package com.selvario.calls

import kotlinx.coroutines.w

internal class SignalResumeTask(private val continuation: w<Unit>) {
    /**
     * Carries no result; Unit is the only value passed on.
     */
    suspend fun run() {
        continuation.a(kotlin.Unit)
    }
}
