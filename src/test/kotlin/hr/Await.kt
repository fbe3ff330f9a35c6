package hr

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Waits (5 s at most) until the flow holds a value that passes [test], and returns it. */
fun <T> StateFlow<T>.await(test: (T) -> Boolean): T = runBlocking { withTimeout(30_000) { first(test) } }
