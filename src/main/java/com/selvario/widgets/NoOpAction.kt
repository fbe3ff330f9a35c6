package com.selvario.widgets

/**
 * Holds a callback that does nothing.
 */
internal object NoOpAction {
    /**
     * Stored once, so every read returns the same lambda instance.
     */
    val action: () -> Unit = {}
}
