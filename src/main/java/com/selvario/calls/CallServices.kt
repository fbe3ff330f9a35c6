package com.selvario.calls

/** Supplies the engine and backend; a failing factory falls back to the default. */
object CallServices {
    var engineFactory: () -> CallEngine = { NullCallEngine }
    var backendFactory: () -> CallService = { NoOpCallService }
    /** Host app name. */
    var appName: String = "app"
    /**
     * Only code inside this object can change it.
     */
    var debug: Boolean = false
        private set

    /**
     * The factory runs on every read, and any Throwable falls back to NullCallEngine.
     */
    val engine: CallEngine get() = try { engineFactory() } catch (e: Throwable) { NullCallEngine }
    val backend: CallService get() = try { backendFactory() } catch (e: Throwable) { NoOpCallService }
}
