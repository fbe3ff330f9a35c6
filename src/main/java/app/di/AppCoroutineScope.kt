package app.di

import app.dispatchers.AppDispatchers
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.aV

/**
 * A class wrapping a [CoroutineScope] to enable defining it via Koin
 */
class AppCoroutineScope : CoroutineScope {

    // Job created with the default (absent) parent, combined with the app dispatcher
    override val coroutineContext: CoroutineContext = aV.a(null, 1, null) + AppDispatchers.dispatcher()

}
