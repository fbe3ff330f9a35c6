package app.net

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Session refreshes and login requests. A refused token refresh is announced on [refreshRequests]
 * (true), with an optional callback for whoever asked; the startup gate then shows the login.
 */
object LoginSession {
    private val requests = MutableSharedFlow<Boolean?>(extraBufferCapacity = 4)
    private val logins = MutableSharedFlow<Unit>(extraBufferCapacity = 4)

    @Volatile
    private var refusedCallback: (() -> Unit)? = null

    fun refreshRequests(): SharedFlow<Boolean?> = requests.asSharedFlow()

    /** Announces that the session's refresh was refused. */
    fun refreshRefused(callback: (() -> Unit)? = null) {
        refusedCallback = callback
        requests.tryEmit(true)
    }

    fun refreshRefusedCallback(): (() -> Unit)? = refusedCallback

    /** Login screens shown, one event each. */
    fun loginRequests(): SharedFlow<Unit> = logins.asSharedFlow()

    fun showLogin() {
        logins.tryEmit(Unit)
    }
}
