/*
 * Sends the chosen audio device to the host as a "calls.device" request, ignoring any failure.
 */
package com.selvario.calls

internal class CallDeviceCoroutine(
    private val manager: CallManager,
    private val device: String?
) {

    suspend fun invokeWith() {
        runCatching { manager.getRequestSender()("calls.device", device) }
    }
}
