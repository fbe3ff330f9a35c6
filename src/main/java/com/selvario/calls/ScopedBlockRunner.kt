/*
 * Invokes the stored suspend block directly, in the calling coroutine.
 */
package com.selvario.calls

import kotlinx.coroutines.CoroutineScope

internal class ScopedBlockRunner(private val block: suspend () -> Unit) {
    suspend fun run(scope: CoroutineScope) {
        block()
    }
}
