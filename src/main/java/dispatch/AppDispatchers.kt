package dispatch

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The dispatchers the app runs its work on. */
object AppDispatchers {
    /** Network and file work. */
    fun io(): CoroutineDispatcher = Dispatchers.IO

    /** The app-wide scope's dispatcher. */
    fun dispatcher(): CoroutineDispatcher = Dispatchers.Default
}

fun ioDispatcher(): CoroutineDispatcher = AppDispatchers.io()
