/*
 * Holds three app-wide nullable-string state flows, each null until set; a collector first gets
 * the current value.
 */
package com.selvario.chat

import kotlinx.coroutines.flow.MutableStateFlow

object ChatFlows {
    val stringFlowOne: MutableStateFlow<String?> = MutableStateFlow(null)
    val stringFlowTwo: MutableStateFlow<String?> = MutableStateFlow(null)
    val stringFlowThree: MutableStateFlow<String?> = MutableStateFlow(null)
}
