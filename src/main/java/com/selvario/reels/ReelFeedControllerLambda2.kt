package com.selvario.reels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Waits ten seconds, then calls [ReelFeedController.onTimeout]. */
internal fun timeoutBlock(controller: ReelFeedController): suspend CoroutineScope.() -> Unit = {
    delay(10_000L)
    controller.onTimeout()
}
