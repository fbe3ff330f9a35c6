package com.selvario.calls

/** A handle that can be cancelled. */
interface Cancellable {
    /**
     * Stops whatever work this handle stands for.
     */
    fun cancel()
}
