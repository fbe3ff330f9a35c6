package testsupport

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/** The first value of this flow that passes [pred], waiting up to 30 s. */
suspend fun <T> StateFlow<T>.await(pred: (T) -> Boolean): T = withTimeout(30_000) { first(pred) }

/** Waits up to 30 s until [check] holds. */
suspend fun until(check: () -> Boolean) = withTimeout(30_000) { while (!check()) delay(20) }

/** Waits (up to [ms]) until [check] gives a value. */
suspend fun <T : Any> eventually(ms: Long = 30_000, check: suspend () -> T?): T {
    val end = System.currentTimeMillis() + ms
    while (true) {
        check()?.let { return it }
        if (System.currentTimeMillis() > end) error("condition not met in $ms ms")
        delay(50)
    }
}
