/*
 * Stand-in for macOS presentation mode (keeping the system awake and listing the running
 * applications through the Objective-C runtime), which can't be had here: keeping awake does
 * nothing and the running applications are unknown, so the guard falls back to the process table.
 */
package macos

object MacPresentationMode {
    fun keepSystemAwake() {}

    fun runningAppNames(): List<String>? = null
}
