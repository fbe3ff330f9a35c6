package com.selvario.calls

internal class CallDeviceCoroutine(
    private val manager: CallManager2,
    private val device: String?
) {

    suspend fun invokeWith() {
        // Any failure of the device request is swallowed and never reported.
        runCatching { CallManager2.getRequestSender(manager)("calls.device", device) }
    }
}
