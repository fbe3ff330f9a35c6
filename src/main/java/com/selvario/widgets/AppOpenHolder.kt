package com.selvario.widgets

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds a pending [AppOpen] request that is read once and then cleared.
 */
object AppOpenHolder {
    /**
     * Clearing emits null to appOpenFlow collectors, so later reads see no pending request.
     */
    private val appOpenState = MutableStateFlow<AppOpen?>(null)
    val appOpenFlow: StateFlow<AppOpen?> = appOpenState.asStateFlow()

    /** Post a request (a tray entry or widget row was clicked); it waits until read. */
    fun postAppOpen(open: AppOpen) {
        appOpenState.value = open
    }

    /** Read and clear the pending request. */
    fun consumeAppOpen(): AppOpen? {
        val v = appOpenState.value
        appOpenState.value = null
        return v
    }
}
