package com.selvario.calls

import java.util.concurrent.CancellationException

internal class ChannelEventLoop(private val context: CallContext, private val manager: CallManager) {
    suspend fun run() {
        for (event in context.signals) {
            // A failure while handling one signal must not stop the loop; only cancellation ends it.
            if (manager.getCurrentStep() === context) try {
                manager.processEvent(context, event)
            } catch (e: CancellationException) {
                throw e
            } catch (ignored: Throwable) {
            }
        }
    }
}
