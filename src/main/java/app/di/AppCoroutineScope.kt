package app.di

import dispatch.AppDispatchers
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * A class wrapping a [CoroutineScope] to enable defining it via Koin
 */
class AppCoroutineScope : CoroutineScope {

    // A supervisor job with no parent, combined with the app dispatcher
    override val coroutineContext: CoroutineContext = SupervisorJob() + AppDispatchers.dispatcher()

}
